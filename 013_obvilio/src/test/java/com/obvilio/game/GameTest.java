package com.obvilio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import testkit.Host;

/** The side-scrolling action RPG, played from its MIDlet as a player does. */
public class GameTest {
    private static final String MAIN = "com.obvilio.game.GameMain";
    private static final String WORLD = "com.obvilio.game.GameWorld";
    private static final String FIGHTER = "com.obvilio.game.ComboFighter";
    private Host h;
    private Object game;

    private int scene() {
        return (Integer) Host.get(game, "scene");
    }

    private int intField(String name) {
        return (Integer) Host.get(game, name);
    }

    private void reach(int scene, int ms) {
        assertTrue("scene " + scene + ", at " + scene(), h.waitFor(() -> scene() == scene, ms));
    }

    private void toMainMenu() {
        h = Host.start("com.obvilio.engine.GameMIDlet", 240, 320);
        game = Host.get(Host.get(h.midlet(), "canvas"), "game");
        reach(2, 20000);
        assertTrue(h.waitFor(() -> intField("introPhase") == 2, 5000));
    }

    /** Moves the main menu cursor right to the entry and selects it with '5'. */
    private void menu(int index) {
        while (intField("mainMenuIndex") != index) {
            h.press(Host.RIGHT);
        }
        h.press('5');
    }

    /** New game from the main menu, level intro (tip and level name), '5': play. */
    private void toPlay() {
        toMainMenu();
        menu(0);
        introToPlay();
    }

    /** The level intro loads the level and waits at its prompt; '5': play. */
    private void introToPlay() {
        reach(4, 5000);
        assertTrue(h.waitFor(() -> (Integer) h.getStatic(WORLD, "loadStep") >= 20, 20000));
        h.run(500);
        assertEquals(4, scene());
        h.press('5');
        reach(5, 5000);
        assertTrue(h.waitFor(() -> (Integer) h.getStatic(WORLD, "state") == 0, 5000));
    }

    /** Left soft key opens the ring menu; right moves to the entry, '5' opens its screen. */
    private void ringMenu(int entry, int screen) {
        h.press(Host.LSK);
        reach(29, 3000);
        assertTrue(h.waitFor(() -> intField("slotAnimState") == 1, 3000));
        while (intField("slotSelected") != entry) {
            h.press(Host.RIGHT);
        }
        h.press('5');
        reach(screen, 3000);
    }

    /** Right soft key closes screens until play shows again. */
    private void backToPlay() {
        for (int k = 0; k < 6 && scene() != 5; k++) {
            h.press(Host.RSK);
        }
        reach(5, 3000);
    }

    @After
    public void close() {
        if (h != null) {
            h.close();
        }
    }

    private Object fighter() {
        return Host.call(Host.get(game, "player"), "getPlayer");
    }

    private int fighterInt(String name) {
        return (Integer) Host.get(fighter(), name);
    }

    /** Carrier splash, loading steps, font measuring: the main menu; a new game starts level 14. */
    @Test
    public void newGameStartsAtLevel14() {
        toPlay();
        assertEquals(14, h.getStatic(MAIN, "levelIndex"));
    }

    /** 6 dashes right, 2 jumps, 1 jumps up and to the left. */
    @Test
    public void dashAndJumps() {
        toPlay();
        int x = fighterInt("posX");
        h.press('6');
        assertTrue(fighterInt("posX") > x);
        int y = fighterInt("posY");
        h.press('2');
        assertTrue(fighterInt("posY") < y);
        assertTrue(h.waitFor(() -> fighterInt("state") == 0, 3000));
        x = fighterInt("posX");
        h.press('1');
        assertTrue(fighterInt("posX") < x && fighterInt("posY") < y);
    }

    /** 5 starts the combo chain of the active skill slot; it runs out back to idle. */
    @Test
    public void attackCombo() {
        toPlay();
        h.press('5');
        assertEquals(8, fighterInt("state"));
        assertTrue(fighterInt("action") >= 0);
        assertTrue(h.waitFor(() -> fighterInt("state") == 0, 15000));
    }

    /** Ring menu, bag: '5' on a potion of the new game's stock, down to Set, '5' puts it into its quick slot. Hurt by the
     *  monster, '*' drinks the HP potion of quick slot 0; '#' drinks the MP potion of slot 1. */
    @Test
    public void potions() {
        toPlay();
        Object world = Host.get(game, "world");
        intoQuickSlot(world, 106, 0);
        intoQuickSlot(world, 109, 1);
        int hp = fighterInt("health");
        for (int i = 0; i < 60 && fighterInt("health") == hp; i++) {
            h.hold(Host.RIGHT, 200);
        }
        h.hold(Host.LEFT, 600);
        assertTrue(h.waitFor(() -> fighterInt("state") == 0, 5000));
        int hurt = fighterInt("health");
        int[] potions = {(Integer) Host.call(world, "countItem", 106), (Integer) Host.call(world, "countItem", 109)};
        assertTrue(hurt < hp);
        // a press that lands while the fighter takes no keys is dropped: pressed again
        for (int i = 0; i < 3 && (Integer) Host.call(world, "countItem", 106) == potions[0]; i++) h.press('*');
        assertTrue(fighterInt("health") > hurt);
        for (int i = 0; i < 3 && (Integer) Host.call(world, "countItem", 109) == potions[1]; i++) h.press('#');
        assertEquals(potions[0] - 1, Host.call(world, "countItem", 106));
        assertEquals(potions[1] - 1, Host.call(world, "countItem", 109));
    }

    /** Walks up to the monster and turns to it; true once it stands within the player's reach. */
    private boolean closeIn(Object monster) {
        int dx = ((Integer) Host.get(monster, "posX") - fighterInt("posX")) >> 10;
        if (Math.abs(dx) <= 35 && (Boolean) Host.get(fighter(), "flipped") == dx < 0) {
            return true;
        }
        h.hold(dx < 0 ? Host.LEFT : Host.RIGHT, 100);
        return false;
    }

    /** The NPC event at x 760 runs its script: the shop (buy/sell tabs); the buy tab describes the goods under the cursor
     *  with their price. With the pause menu's '#' coins, '5' buys the first item (an HP potion) for its price; down,
     *  '5' on bag slot 0 (the potions' stack), '5' on the count of 1 and '5' sell one back; right soft leaves the shop.
     *  Walking out of the zone and back in leaves it shut (the level keeps the zone as done); '5' beside the shop's NPC
     *  (x 780) opens it again; with two bag slots free, three of item 1 (which does not stack) are refused unpaid. */
    @Test
    public void shopBuysAndSells() {
        toPlay();
        h.press(Host.RSK);
        h.press('#');
        h.press('5');
        reach(5, 3000);
        walkToBox(12, 0);
        Object world = Host.get(game, "world");
        int potions = (Integer) Host.call(world, "countItem", 106);
        h.press('5');
        assertTrue(h.waitFor(() -> String.valueOf(Host.get(world, "description")).contains("\u4ef7\u683c\uff1a10&"), 3000));
        for (int i = 0; i < 3; i++) {
            h.press('5');
        }
        assertEquals(99999 - 10, intField("coinTotal"));
        assertEquals(potions + 1, Host.call(world, "countItem", 106));
        h.press(Host.RSK);
        h.press(Host.RSK);
        h.press(Host.DOWN);
        for (int i = 0; i < 4; i++) {
            h.press('5');
        }
        assertEquals(99999 - 10 + 1, intField("coinTotal"));
        assertEquals(potions, Host.call(world, "countItem", 106));
        closeBox();
        h.hold(Host.LEFT, 300);
        walkTo(772, 788);
        assertEquals(0, h.getStatic(WORLD, "state"));
        h.press('5');
        assertTrue(h.waitFor(() -> (Integer) h.getStatic(WORLD, "state") == 12, 3000));
        int[][] bag = (int[][]) h.getStatic("com.obvilio.game.SkillComboScreen", "wordBuf");
        while (java.util.Arrays.stream(bag).filter(row -> row[0] == 0).count() > 2) {
            Host.call(world, "addItem", 2);
        }
        h.press('5');
        for (int i = 0; i < 14 && (Integer) Host.call(world, "getSlotItem", Host.get(world, "cursor")) != 1; i++) {
            h.press(Host.RIGHT);
        }
        int[] keys = {'5', Host.UP, Host.UP, '5', '5'};
        for (int k : keys) {
            h.press(k);
        }
        assertEquals(99999 - 10 + 1, intField("coinTotal"));
        assertEquals(0, Host.call(world, "countItem", 1));
    }

    /** Ring menu, combo editor: down to the first row, '5' and its menu set it as combo set 1, then as set 2, then
     *  edit it: the slot takes skill 5 from the pool (level script) and the change is kept. In play '7' next to the
     *  monster strikes with the active set, hits and ends back in idle; '0' switches to the other set. */
    @Test
    public void comboEditorSetsSevenAndZero() {
        toPlay();
        ringMenu(0, 22);
        Object world = Host.get(game, "world");
        int[] equipped = (int[]) Host.get(world, "equippedSlots");
        h.press(Host.DOWN);
        h.press(Host.UP);
        h.press(Host.UP);
        assertEquals(-1, Host.get(world, "editSlot"));
        int[] keys = {Host.DOWN, '5', '5', '5', Host.DOWN, '5', '5', Host.DOWN, Host.DOWN, '5', '5', '5', '5', Host.RSK, '5'};
        for (int k : keys) {
            h.press(k);
        }
        assertEquals(0, equipped[0]);
        assertEquals(0, equipped[1]);
        backToPlay();
        Object monster = ((Object[]) h.getStatic(WORLD, "sprites"))[2];
        int hp = (Integer) Host.get(monster, "health");
        for (int i = 0; i < 300 && (Integer) Host.get(monster, "health") == hp; i++) {
            if (closeIn(monster) && fighterInt("state") == 0) {
                h.press('7');
                assertEquals(5, ((int[]) Host.get(fighter(), "sequence"))[0]);
            } else {
                h.run(100);
            }
        }
        assertTrue((Integer) Host.get(monster, "health") < hp);
        assertTrue(h.waitFor(() -> fighterInt("state") == 0, 15000));
        h.press('0');
        assertEquals(1, Host.get(world, "activeSlot"));
    }

    /** Ring menu, combo editor: edit the first row as above; in the pool (skills 5, 12 and 0 from the level script) right
     *  and '5' put 12 into the first place; right to the second place, whose info text tells the custom set in the
     *  making; 12 then 0 is a known combo, so right soft learns it into the next row and names it. */
    @Test
    public void comboEditorLearnsAKnownCombo() {
        toPlay();
        ringMenu(0, 22);
        Object world = Host.get(game, "world");
        int[] keys = {Host.DOWN, '5', '5', '5', Host.DOWN, '5', '5', Host.DOWN, Host.DOWN, '5', '5', '5', Host.RIGHT, '5', Host.RIGHT};
        for (int k : keys) {
            h.press(k);
        }
        assertTrue(h.waitFor(() -> String.join("", (String[]) Host.get(world, "descLines")).equals("\u81ea\u5b9a\u4e49\u5957\u62db\u6b63\u5728\u8bbe\u7f6e\u4e2d"), 3000));
        for (int k : new int[] {'5', '5', Host.RIGHT, '5', Host.RSK}) {
            h.press(k);
        }
        int[][] grid = (int[][]) Host.get(world, "slotGrid");
        assertEquals(0, grid[1][8]);
        assertEquals("\u9886\u609f " + Host.call(world, "getSlotLabel", 0, 1), ((String[]) Host.get(world, "messageTexts"))[6]);
    }

    /** Item 1 (the shop sells it) carries bonus type 0: in the ring menu's bag, '5' and Equip put it on; up off the
     *  top row, the worn column's tip tells slot 3 empty and slot 0 holding item 1; then '9' in play starts the
     *  ultimate for 20 MP. */
    @Test
    public void equipItemThenUltimate() {
        toPlay();
        Object world = Host.get(game, "world");
        Host.call(world, "addItem", 1);
        ringMenu(2, 19);
        bagCursorTo(world, "cursorPos", 1);
        h.press('5');
        h.press(Host.DOWN);
        h.press('5');
        assertTrue((Boolean) Host.get(fighter(), "paused"));
        for (int i = 0; i < 6 && (Integer) Host.get(world, "cursorPos") != -1; i++) {
            h.press(Host.UP);
        }
        assertTrue(h.waitFor(() -> "\u672a\u653e\u7f6e\u9053\u5177".equals(Host.get(world, "description")), 3000));
        for (int i = 0; i < 3; i++) {
            h.press(Host.UP);
        }
        assertTrue(h.waitFor(() -> String.valueOf(Host.get(world, "description")).startsWith("@0"), 3000));
        backToPlay();
        int mp = fighterInt("energy");
        h.press('9');
        assertEquals(mp - 20, fighterInt("energy"));
    }

    /** Past the shop's box, the warp zone (x 805, script entry 4) lists levels 0 and 1; '5' picks level 0, '5' takes
     *  the free trip: level 0's intro loads and plays. There the shop's box and then the skill master's open on the
     *  way, show their goods and close. */
    @Test
    public void warpNpcTakesPlayerToLevel() {
        toPlay();
        walkToBox(13, 0);
        Object world = Host.get(game, "world");
        assertEquals(2, Host.get(world, "warpCount"));
        h.press('5');
        h.press('5');
        introToPlay();
        assertEquals(0, h.getStatic(MAIN, "levelIndex"));
        walkToBox(12, 0);
        h.press('5');
        assertTrue(h.waitFor(() -> String.valueOf(Host.get(world, "description")).contains("\u4ef7\u683c"), 3000));
        closeBox();
        walkToBox(12, 880);
        assertTrue(h.waitFor(() -> String.valueOf(Host.get(world, "description")).contains("\u6280\u80fd\u70b9"), 3000));
        closeBox();
    }

    /** Walks right, closing the NPCs' boxes on the way with right soft, until the box of the world state opens at x
     *  or past it. */
    private void walkToBox(int state, int x) {
        for (int i = 0; i < 300 && ((Integer) h.getStatic(WORLD, "state") != state || fighterInt("posX") >> 10 < x); i++) {
            if ((Integer) h.getStatic(WORLD, "state") != 0) {
                h.press(Host.RSK);
            } else {
                h.hold(Host.RIGHT, 100);
            }
        }
        assertEquals(state, h.getStatic(WORLD, "state"));
    }

    /** Moves the bag cursor right onto the item. */
    private void bagCursorTo(Object world, String cursor, int item) {
        for (int i = 0; i < 30 && (Integer) Host.call(world, "getColumnCost", Host.get(world, cursor)) != item; i++) {
            h.press(Host.RIGHT);
        }
    }

    /** Ring menu, bag: '5' on item 2, down twice to Dismantle, '5' asks, '5' trades it for item 44 and '5'
     *  closes the note; '5' on item 44, down three times to Drop, '5' asks, '5' drops it. */
    @Test
    public void dismantleThenDrop() {
        toPlay();
        Object world = Host.get(game, "world");
        Host.call(world, "addItem", 2);
        ringMenu(2, 19);
        int[][] steps = {{2, 2}, {44, 3}};
        for (int[] step : steps) {
            bagCursorTo(world, "cursorPos", step[0]);
            h.press('5');
            for (int i = 0; i < step[1]; i++) {
                h.press(Host.DOWN);
            }
            h.press('5');
            h.press('5');
            assertEquals(0, Host.call(world, "countItem", step[0]));
            assertEquals(step[0] == 2 ? 1 : 0, Host.call(world, "countItem", 44));
            h.press('5');
        }
    }

    /** The enchanter (zone at x 840, past the shop's and the warp's boxes, script entry 2): '5' on item 2, down to
     *  Enchant, '5' lists the charms, '5' shows charm 0, '5' enchants: without item 44 it lists the lacking material;
     *  with it, one item 44 and 100 coins are spent and the item holds charm 0; the combo set in use stays. */
    @Test
    public void enchantAtTheEnchanter() {
        toPlay();
        Object world = Host.get(game, "world");
        Host.call(world, "addItem", 2);
        Host.set(game, "coinTotal", 1000);
        walkToBox(14, 0);
        bagCursorTo(world, "attachPage", 2);
        int[] keys = {'5', Host.DOWN, '5', '5', '5'};
        for (int round = 0; round < 2; round++) {
            for (int k : keys) {
                h.press(k);
            }
            if (round == 0) {
                assertTrue(h.waitFor(() -> String.valueOf(Host.get(world, "confirmText")).startsWith("\u6750\u6599\u4e0d\u8db3"), 3000));
                h.press(Host.RSK);
                Host.call(world, "addItem", 44);
            }
        }
        assertEquals(900, intField("coinTotal"));
        assertEquals(0, Host.call(world, "countItem", 44));
        int[][] bag = (int[][]) h.getStatic("com.obvilio.game.SkillComboScreen", "wordBuf");
        assertEquals(0, bag[(Integer) Host.get(world, "attachPage")][8]);
        assertEquals(0, Host.get(world, "activeSlot"));
    }

    /** Ring menu, world map: '0' switches to the zoomed view, left pans it; the guide pages forward with right. */
    @Test
    public void worldMapPansAndGuidePages() {
        toPlay();
        Object world = Host.get(game, "world");
        ringMenu(4, 24);
        h.press('0');
        assertEquals(1, Host.get(world, "mapMode"));
        h.run(300);
        int x = (Integer) Host.get(world, "mapViewX");
        h.press(Host.LEFT);
        assertTrue((Integer) Host.get(world, "mapViewX") > x);
        backToPlay();
        ringMenu(5, 34);
        h.press(Host.RIGHT);
        assertTrue(intField("textScrollOffset") > 0);
    }

    /** Up in the door's rectangle closes the iris and takes the player to the door's target. */
    @Test
    public void doorTakesPlayerToItsTarget() {
        toPlay();
        h.hold(Host.RIGHT, 900);
        assertTrue(h.waitFor(() -> fighterInt("state") == 0, 3000));
        int x = fighterInt("posX") >> 10;
        assertTrue("x " + x, x > 100 && x < 200);
        h.press(Host.UP);
        assertTrue(h.waitFor(() -> fighterInt("posX") >> 10 == 400, 5000));
        assertTrue(h.waitFor(() -> (Integer) h.getStatic(WORLD, "state") == 0, 5000));
    }

    /** '5' at the chest asks for 3 keys (item 43); '5' pays them, the chest opens and drops. */
    @Test
    public void chestOpensWithKeys() {
        toPlay();
        Object world = Host.get(game, "world");
        for (int i = 0; i < 3; i++) {
            Host.call(world, "addItem", 43);
        }
        Object chest = ((Object[]) h.getStatic(WORLD, "sprites"))[3];
        while (fighterInt("posX") >> 10 < 390) {
            h.hold(Host.RIGHT, 100);
        }
        int keys = (Integer) Host.call(world, "countItem", 43);
        h.press('5');
        reach(36, 3000);
        h.press('5');
        reach(5, 3000);
        assertEquals(keys - 3, Host.call(world, "countItem", 43));
        assertTrue(h.waitFor(() -> (Integer) Host.get(chest, "state") >= 2, 3000));
    }

    /** A lethal blow (200, as the level's monster deals it) at 1 HP closes the iris onto game over: left soft
     *  reloads the save, right soft returns to the main menu. */
    @Test
    public void gameOverReloadsOrReturnsToMenu() {
        toPlay();
        Object[] sprites = (Object[]) h.getStatic(WORLD, "sprites");
        assertEquals("ShooterLevel", sprites[2].getClass().getSimpleName());
        h.press(Host.UP);
        reach(35, 3000);
        h.press('5');
        reach(5, 3000);
        int[] keys = {Host.LSK, Host.RSK};
        int[] scenes = {4, 2};
        for (int k = 0; k < keys.length; k++) {
            h.press(Host.RIGHT);
            assertTrue(h.waitFor(() -> fighterInt("state") == 0 && fighterInt("cooldown") == 0, 5000));
            Host.set(fighter(), "health", 1);
            Host.call(fighter(), "requestAttack", 200, true);
            reach(8, 8000);
            h.press(keys[k]);
            reach(scenes[k], 3000);
            if (k == 0) {
                assertTrue(h.waitFor(() -> (Integer) h.getStatic(WORLD, "loadStep") >= 20, 20000));
                h.press('5');
                reach(5, 5000);
                assertTrue(h.waitFor(() -> (Integer) h.getStatic(WORLD, "state") == 0, 5000));
                assertEquals(fighterInt("maxHealth"), fighterInt("health"));
            }
        }
    }

    /** Right soft key pauses; '#' there sets the coins to 99999; sound, help and exit return to
     *  the pause menu on right soft; the first entry resumes. */
    @Test
    public void pauseMenu() {
        toPlay();
        h.press(Host.RSK);
        reach(3, 3000);
        h.press('#');
        assertEquals(99999, intField("coinTotal"));
        int[] entries = {1, 2, 4};
        int[] screens = {23, 10, 39};
        for (int e = 0; e < entries.length; e++) {
            while (intField("pauseMenuIndex") != entries[e]) {
                h.press(Host.DOWN);
            }
            h.press('5');
            reach(screens[e], 3000);
            h.press(Host.RSK);
            reach(3, 3000);
        }
        while (intField("pauseMenuIndex") != 0) {
            h.press(Host.DOWN);
        }
        h.press('5');
        reach(5, 3000);
    }

    /** Pause menu, back to the main menu: asks, left soft key confirms. */
    private void pauseToMainMenu() {
        h.press(Host.RSK);
        reach(3, 3000);
        while (intField("pauseMenuIndex") != 3) {
            h.press(Host.DOWN);
        }
        h.press('5');
        reach(37, 3000);
        h.press(Host.LSK);
        reach(2, 5000);
    }

    /** Walks toward x until the player stands idle between from and to (px). */
    private void walkTo(int from, int to) {
        for (int i = 0; i < 300 && (fighterInt("posX") >> 10 < from || fighterInt("posX") >> 10 > to); i++) {
            h.hold(fighterInt("posX") >> 10 < from ? Host.RIGHT : Host.LEFT, 60);
        }
        assertTrue(h.waitFor(() -> fighterInt("state") == 0, 5000));
        assertTrue("x " + (fighterInt("posX") >> 10), fighterInt("posX") >> 10 >= from && fighterInt("posX") >> 10 <= to);
    }

    /** Right soft key closes an NPC's box until play goes on. */
    private void closeBox() {
        for (int i = 0; i < 4 && (Integer) h.getStatic(WORLD, "state") != 0; i++) {
            h.press(Host.RSK);
        }
        assertEquals(0, h.getStatic(WORLD, "state"));
    }

    /** Up at the save point (x 40) asks, '5' saves. */
    private void save() {
        h.press(Host.UP);
        reach(35, 3000);
        h.press('5');
        reach(5, 3000);
    }

    private int[] questSlots() {
        return (int[]) h.getStatic("com.obvilio.game.GameDataTables", "questSlots");
    }

    /** A new player, at his own health. The shop NPC (x 760) gives quest 1 (1 kill of type 45), which the quests page lists.
     *  Up at the level exit (x 440-470) loads level 1, whose wave pins the camera while two level 0 monsters come in from
     *  the screen edges and stay in view; '5' strikes both down and the camera follows again. The first kill completes
     *  quest 1 (its slot is freed; 150 exp beside the kills' 20 each): the level rises from 0 to 2, with 3 stat points a
     *  level and a skill point at the even one; a kill's sure drop (an HP potion) is picked up by walking over it. Up at
     *  the save point saves. The stats screen describes the attribute under the cursor; its '5' spends a point, which
     *  raises the max HP it shows; the skill master sells skill 18 for the skill point and 100 coins. Continue finds
     *  the points, max HP and skills as saved: '5' strikes with skill 4 again. Skill 18 bought once more, a new game
     *  over the save starts with no points, 250 HP and skill 4. */
    @Test
    public void newPlayerWinsTheWaveLevelsUpAndKeepsHisPoints() {
        toPlay();
        assertEquals(250, fighterInt("maxHealth"));
        walkToBox(12, 0);
        assertEquals(1, questSlots()[1]);
        closeBox();
        ringMenu(3, 28);
        assertTrue(h.waitFor(() -> Host.get(Host.get(game, "world"), "currentName") != null, 3000));
        backToPlay();
        walkTo(445, 465);
        h.press(Host.UP);
        introToPlay();
        assertEquals(1, h.getStatic(MAIN, "levelIndex"));
        Object engine = Host.get(game, "engine");
        for (int i = 0; i < 40 && !(Boolean) Host.get(engine, "followFocus"); i++) {
            h.hold(Host.RIGHT, 100);
        }
        assertTrue((Boolean) Host.get(engine, "followFocus"));
        assertEquals(0, h.getStatic(FIGHTER, "level"));
        Object world = Host.get(game, "world");
        int potions = (Integer) Host.call(world, "countItem", 106);
        for (int i = 0; i < 600 && (Boolean) Host.get(engine, "followFocus"); i++) {
            Object monster = null;
            for (Object m : (Object[]) Host.get(Host.get(game, "player"), "bullets")) {
                if (m != null && (Integer) Host.get(m, "health") > 0
                        && (monster == null || (Integer) Host.get(m, "health") < (Integer) Host.get(monster, "health"))) {
                    monster = m;
                }
            }
            if (monster == null) {
                h.run(100);
            } else if (closeIn(monster)) {
                h.hold('5', 150);
            }
        }
        assertFalse((Boolean) Host.get(engine, "followFocus"));
        assertEquals(5, scene());
        assertEquals(-1, questSlots()[1]);
        assertTrue(h.waitFor(() -> (Integer) h.getStatic(FIGHTER, "level") == 2, 5000));
        assertEquals(20 + 150 + 20 - 50 - 114, h.getStatic(FIGHTER, "experience"));
        assertEquals(6, h.getStatic(MAIN, "statPoints"));
        assertEquals(1, h.getStatic(MAIN, "skillPoints"));
        for (Object drop : ((Object[][]) h.getStatic(WORLD, "spritePool"))[84]) {
            assertTrue(h.waitFor(() -> fighterInt("state") == 0 && (!(Boolean) Host.get(drop, "inScene") || (Boolean) Host.get(drop, "settled")), 20000));
            for (int i = 0; i < 20 && (Boolean) Host.get(drop, "inScene"); i++) {
                h.hold((Integer) Host.get(drop, "posX") < fighterInt("posX") ? Host.LEFT : Host.RIGHT, 100);
            }
        }
        assertTrue((Integer) Host.call(world, "countItem", 106) > potions);
        walkTo(30, 50);
        save();
        ringMenu(1, 21);
        assertTrue(h.waitFor(() -> String.join("", (String[]) Host.get(world, "descriptionLines")).contains("\u4f53\u8d28"), 3000));
        int[] stats = (int[]) Host.get(world, "statValues");
        assertTrue(h.waitFor(() -> stats[0] == 270, 3000));
        h.press('5');
        assertTrue(h.waitFor(() -> stats[0] == 280, 3000));
        assertEquals(5, h.getStatic(MAIN, "statPoints"));
        backToPlay();
        buySkill18();
        assertEquals(0, h.getStatic(MAIN, "skillPoints"));
        assertEquals(99999 - 100, intField("coinTotal"));
        pauseToMainMenu();
        menu(1);
        introToPlay();
        assertEquals(2, h.getStatic(FIGHTER, "level"));
        assertEquals(270, fighterInt("maxHealth"));
        assertEquals(6, h.getStatic(MAIN, "statPoints"));
        assertEquals(1, h.getStatic(MAIN, "skillPoints"));
        h.press('5');
        assertArrayEquals(new int[] {4, 1, 13, -1}, (int[]) Host.get(fighter(), "sequence"));
        assertTrue(h.waitFor(() -> fighterInt("state") == 0, 15000));
        buySkill18();
        pauseToMainMenu();
        menu(0);
        reach(15, 3000);
        h.press(Host.LSK);
        introToPlay();
        assertEquals(250, fighterInt("maxHealth"));
        assertEquals(0, h.getStatic(MAIN, "statPoints"));
        assertEquals(0, h.getStatic(MAIN, "skillPoints"));
        h.press('5');
        assertEquals(4, ((int[]) Host.get(fighter(), "sequence"))[0]);
    }

    /** Pause menu '#' for coins; at the skill master (x 910, past the shop, warp and enchanter boxes) '5' on skill 18 and
     *  '5' buy it: it replaces skill 4; '5' and right soft close the box. */
    private void buySkill18() {
        h.press(Host.RSK);
        reach(3, 3000);
        h.press('#');
        while (intField("pauseMenuIndex") != 0) {
            h.press(Host.DOWN);
        }
        h.press('5');
        reach(5, 3000);
        walkToBox(12, 880);
        h.press('5');
        h.press('5');
        assertEquals(18, ((int[]) h.getStatic(MAIN, "equippedSkills"))[0]);
        h.press('5');
        closeBox();
    }

    /** Ring menu, bag: '5' on the potion, down to Set, '5' puts it into its quick slot, where the HUD shows it. */
    private void intoQuickSlot(Object world, int item, int slot) {
        ringMenu(2, 19);
        bagCursorTo(world, "cursorPos", item);
        h.press('5');
        h.press(Host.DOWN);
        h.press('5');
        backToPlay();
        assertEquals(item, Host.call(world, "getQuickSlot", slot));
    }

    /** Continue loads quick slot 0 as the save holds it: a save before the potion is set gives an empty slot; a save after
     *  it gives the potion, which '*' drinks. */
    @Test
    public void quickSlotKeptBySave() {
        toPlay();
        Object world = Host.get(game, "world");
        save();
        intoQuickSlot(world, 106, 0);
        pauseToMainMenu();
        menu(1);
        introToPlay();
        assertEquals(-1, Host.call(world, "getQuickSlot", 0));
        intoQuickSlot(world, 106, 0);
        save();
        pauseToMainMenu();
        menu(1);
        introToPlay();
        assertEquals(106, Host.call(world, "getQuickSlot", 0));
        int potions = (Integer) Host.call(world, "countItem", 106);
        for (int i = 0; i < 3 && (Integer) Host.call(world, "countItem", 106) == potions; i++) h.press('*');
        assertEquals(potions - 1, Host.call(world, "countItem", 106));
    }

    /** Continue without a save shows "no save"; any key returns to the menu. */
    @Test
    public void continueWithoutSave() {
        toMainMenu();
        menu(1);
        reach(30, 3000);
        h.press('5');
        reach(2, 3000);
    }

    /** Sound settings: right raises the volume step by step up to 5, left lowers it. */
    @Test
    public void soundHasFiveSteps() {
        toMainMenu();
        menu(3);
        reach(23, 3000);
        for (int i = 0; i < 7; i++) {
            h.press(Host.RIGHT);
        }
        assertEquals(5, intField("handleCollectible"));
        h.press(Host.LEFT);
        assertEquals(4, intField("handleCollectible"));
    }

    /** Help pages down and up; cancel returns to the menu. */
    @Test
    public void helpPages() {
        toMainMenu();
        menu(4);
        reach(10, 3000);
        h.press(Host.RIGHT);
        assertTrue(intField("textScrollOffset") > 0);
        h.press(Host.LEFT);
        assertEquals(0, intField("textScrollOffset"));
        h.press(Host.RSK);
        reach(2, 3000);
    }

    /** On the About page '#', then the digit six times; right soft key returns to the main menu. */
    private void aboutCheat(char digit) {
        menu(5);
        reach(11, 3000);
        h.press('#');
        for (int i = 0; i < 6; i++) {
            h.press(digit);
        }
        h.press(Host.RSK);
        reach(2, 3000);
    }

    /** On the About page '#' then 111111 sets the level-select flag; '0' in the menu opens it. */
    @Test
    public void aboutCheatOpensLevelSelect() {
        toMainMenu();
        aboutCheat('1');
        assertEquals(1, intField("hasKeyFlagB"));
        h.press('0');
        reach(16, 3000);
    }

    /** About, '#', 555555 sets the cheat flag A; '8' in play then refills HP and MP and adds 1000 exp a frame while
     *  held (at level 40, where that raises no level: a level-up refills too). */
    @Test
    public void cheatRefill() {
        toMainMenu();
        aboutCheat('5');
        assertEquals(1, intField("hasKeyFlagA"));
        menu(0);
        introToPlay();
        h.setStatic(FIGHTER, "level", 40);
        Host.set(fighter(), "health", 1);
        h.press('8');
        assertEquals(fighterInt("maxHealth"), fighterInt("health"));
        assertTrue((Integer) h.getStatic(FIGHTER, "experience") >= 1000);
    }

    /** Exit asks, then shows the promo page; right soft key there ends the MIDlet. */
    @Test
    public void exitThroughPromoPage() {
        toMainMenu();
        menu(6);
        reach(39, 3000);
        h.press('5');
        reach(41, 3000);
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> h.current() == null, 3000));
    }
}
