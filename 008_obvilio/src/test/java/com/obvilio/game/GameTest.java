package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import testkit.Host;

/** The RPG's jobs, each from the MIDlet's start, keys as a player presses them. */
public class GameTest {
    private static final String CANVAS = "com.obvilio.game.GameCanvas";
    private Host h;

    @After
    public void close() {
        if (h != null) {
            h.close();
        }
    }

    private Object menu() {
        return h.getStatic(CANVAS, "menuScreen");
    }

    private int menuState() {
        return (Integer) Host.get(menu(), "sceneState");
    }

    private int scene() {
        return (Integer) Host.get(h.getStatic(CANVAS, "instance"), "sceneId");
    }

    private Object world() {
        return h.getStatic(CANVAS, "world");
    }

    private Object hero() {
        return Host.call(world(), "getStage");
    }

    private int worldState() {
        return (Integer) h.getStatic("com.obvilio.game.GameScene", "state");
    }

    /** Pixels in the box at (left, top) of the screen with the colour rgb, or darker than 64 in
     *  every channel when rgb is -1. */
    private int pixels(int left, int top, int width, int height, int rgb) {
        java.awt.image.BufferedImage screen = h.screen();
        int n = 0;
        for (int i = left; i < left + width; i++) {
            for (int j = top; j < top + height; j++) {
                int c = screen.getRGB(i, j) & 0xffffff;
                n += rgb == -1 ? ((c >> 16) < 64 && (c >> 8 & 0xff) < 64 && (c & 0xff) < 64 ? 1 : 0) : c == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** Logos, the sound question (no), the title animation and its prompt, then the main menu. */
    private void toMainMenu() {
        h = Host.start("com.obvilio.engine.GameMIDlet", 240, 320);
        assertTrue(h.waitFor(() -> menuState() == 14, 20000));
        for (int i = 0; i < 5 && menuState() == 14; i++) {
            h.press(Host.RSK);
            h.waitFor(() -> menuState() != 14, 2000);
        }
        assertTrue(h.waitFor(() -> menuState() == 18, 30000));
        h.press('5');
        assertTrue(h.waitFor(() -> menuState() == 2, 15000));
    }

    /** Main menu item `index` (0 new game .. 5 exit), reached with the down key. */
    private void choose(int index) {
        for (int i = 0; i < index; i++) {
            h.press(Host.DOWN);
        }
        assertEquals(index, Host.get(menu(), "menuIndex"));
        h.press('5');
    }

    private Object progress() {
        return h.callStatic("com.obvilio.game.GameProgress", "getInstance");
    }

    private int posX() {
        return (Integer) Host.get(hero(), "posX") >> 10;
    }

    /** A new game, past the opening message in which 小石猴 joins. */
    private void newGame() {
        toMainMenu();
        choose(0);
        assertTrue(h.waitFor(() -> menuState() == 4, 3000));
        assertEquals("开篇", Host.get(h.getStatic(CANVAS, "instance"), "mapName"));
        assertTrue(h.waitFor(() -> scene() == 1, 20000));
        assertTrue(h.waitFor(() -> Host.get(world(), "dialog") != null, 3000));
        h.press('5');
        assertTrue(h.waitFor(() -> Host.get(world(), "dialog") == null, 3000));
        assertEquals(true, ((boolean[]) Host.call(progress(), "getCleared"))[0]);
        assertTrue(h.waitFor(() -> scene() == 1 && (Integer) h.getStatic("com.obvilio.game.GameScene", "levelId") == 1, 20000));
    }

    /** Walks toward the wandering monster until the battle starts. */
    private void touchMonster() {
        for (int i = 0; i < 80 && scene() == 1; i++) {
            Object monster = Host.call(world(), "getSprite", 4);
            int dx = ((Integer) Host.get(monster, "posX") >> 10) - posX();
            int dy = ((Integer) Host.get(monster, "posY") - (Integer) Host.get(hero(), "posY")) >> 10;
            h.hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Host.RIGHT : Host.LEFT) : (dy > 0 ? Host.DOWN : Host.UP), 200);
        }
        assertTrue(h.waitFor(() -> scene() == 2, 5000));
    }

    @Test
    public void startReachesMainMenu() {
        toMainMenu();
        assertEquals(0, Host.get(menu(), "menuIndex"));
        // the title's shakes have settled: the menu's bottom band reaches the screen's last row
        assertEquals(0x95ba5a, h.screen().getRGB(120, 318) & 0xffffff);
    }

    @Test
    public void helpAboutAndSoundFromMainMenu() {
        toMainMenu();
        choose(3);
        assertTrue(h.waitFor(() -> menuState() == 10, 3000));
        assertTrue(((String) Host.get(menu(), "pageText")).startsWith("帮助"));
        // dark text on the light page, its two lines apart
        assertEquals(0, pixels(20, 200, 200, 100, -1));
        assertTrue(h.waitFor(() -> pixels(20, 40, 200, 14, -1) > 0 && pixels(20, 60, 200, 14, -1) > 0, 3000));
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> menuState() == 2, 3000));
        h.press(Host.DOWN);
        h.press('5');
        assertTrue(h.waitFor(() -> menuState() == 11, 3000));
        assertTrue(((String) Host.get(menu(), "pageText")).startsWith("关于"));
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> menuState() == 2, 3000));
        boolean sound = (Boolean) h.getStatic("com.obvilio.util.GameUiUtil", "enabled");
        h.press(Host.UP);
        h.press(Host.UP);
        h.press('5');
        assertEquals(!sound, h.getStatic("com.obvilio.util.GameUiUtil", "enabled"));
    }

    @Test
    public void loadWithoutSaveSaysNoSave() {
        toMainMenu();
        choose(1);
        assertTrue(h.waitFor(() -> menuState() == 21, 3000));
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> menuState() == 2, 3000));
    }

    @Test
    public void exitAsksFirstThenEnds() {
        toMainMenu();
        choose(5);
        assertTrue(h.waitFor(() -> menuState() == 17, 3000));
        assertNotNull(h.current());
        h.press(Host.LSK);
        assertTrue(h.waitFor(() -> h.current() == null, 3000));
    }

    @Test
    public void systemMenuSavesAndLoadResumes() {
        newGame();
        h.press(Host.LSK);
        assertEquals(4, worldState());
        h.press(Host.DOWN);
        h.press('5');
        assertTrue(h.waitFor(() -> worldState() == 7, 2000));
        assertEquals(true, h.callStatic("com.obvilio.util.GameUiUtil", "hasSave"));
        h.press('5');
        assertTrue(h.waitFor(() -> worldState() == 0, 2000));
        h.press(Host.LSK);
        h.press(Host.UP);
        h.press('5');
        assertTrue(h.waitFor(() -> menuState() == 2, 5000));
        choose(1);
        assertTrue(h.waitFor(() -> scene() == 1, 20000));
        assertEquals(true, ((boolean[]) Host.call(progress(), "getCleared"))[0]);
    }

    @Test
    public void ringMenuOpensEveryPageSavesEquipsAndUnequips() {
        newGame();
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> scene() == 3, 2000));
        Object ring = h.getStatic("com.obvilio.other.ScreenSwitcher", "instance");
        for (int page = 1; page <= 6; page++) {
            h.press('5');
            assertEquals(page, Host.get(ring, "pageIndex"));
            if (page == 5) { // the save slot: '5' asks, left is yes, '5' saves
                assertEquals(false, h.callStatic("com.obvilio.util.GameUiUtil", "hasSave"));
                h.press('5');
                h.press(Host.LEFT);
                h.press('5');
                assertEquals(true, h.callStatic("com.obvilio.util.GameUiUtil", "hasSave"));
            }
            if (page == 6) { // the hero, the head slot, 装备 and the first cap; then 卸下
                int[] worn = (int[]) Host.get(Host.call(progress(), "getItem", 0), "equipment");
                for (int key : new int[] {'5', '5', '5', '5'}) {
                    h.press(key);
                }
                assertEquals(20, worn[0]);
                for (int key : new int[] {'5', Host.DOWN, '5', Host.RSK}) {
                    h.press(key);
                }
                assertEquals(0, worn[0]);
            }
            h.press(Host.RSK);
            assertEquals(0, Host.get(ring, "pageIndex"));
            h.press(Host.RIGHT);
        }
    }

    @Test
    public void chestOpensWithKeyThenShopBuysAndSells() {
        newGame();
        for (int i = 0; i < 20 && posX() > 76; i++) {
            h.hold(Host.LEFT, 150);
        }
        assertEquals(1, Host.call(progress(), "getStars", 102));
        h.press('5');
        assertTrue(h.waitFor(() -> (Integer) Host.call(progress(), "getCoins") == 500, 2000));
        assertEquals(0, Host.call(progress(), "getStars", 102));
        h.press('5');
        for (int i = 0; i < 30 && posX() < 164; i++) {
            h.hold(Host.RIGHT, 150);
        }
        h.press('5');
        assertTrue(h.waitFor(() -> worldState() == 3, 2000));
        h.press('5');
        assertTrue(h.waitFor(() -> scene() == 4, 2000));
        int peaches = (Integer) Host.call(progress(), "getStars", 1);
        h.press('5');
        h.press(Host.RIGHT);
        h.press(Host.RIGHT);
        h.press('5');
        assertTrue(h.waitFor(() -> (Integer) Host.call(progress(), "getCoins") == 480, 2000));
        assertEquals(peaches + 2, Host.call(progress(), "getStars", 1));
        // the message, back to the shop's menu, then 卖: the quantity starts at 1, so two peaches
        h.press('5');
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> worldState() == 3, 2000));
        h.press(Host.DOWN);
        h.press('5');
        assertTrue(h.waitFor(() -> scene() == 4, 2000));
        h.press('5');
        h.press(Host.RIGHT);
        h.press('5');
        assertTrue(h.waitFor(() -> (Integer) Host.call(progress(), "getCoins") > 480, 2000));
        assertEquals(peaches, Host.call(progress(), "getStars", 1));
    }


    /** Opens the ring menu's page `page` (1 tasks .. 6 equipment) from the world. */
    private void ringPage(int page) {
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> scene() == 3, 2000));
        for (int i = 1; i < page; i++) {
            h.press(Host.RIGHT);
        }
        h.press('5');
        assertEquals(page, Host.get(h.getStatic("com.obvilio.other.ScreenSwitcher", "instance"), "pageIndex"));
    }

    /** Lines in the list panel: runs of dark rows where its lines begin (x 58). */
    private int listLines() {
        java.awt.image.BufferedImage screen = h.screen();
        int lines = 0;
        boolean dark = false;
        for (int y = 64; y < 256; y++) {
            int c = screen.getRGB(58, y);
            boolean d = (c >> 16 & 0xff) < 64 && (c >> 8 & 0xff) < 64 && (c & 0xff) < 64;
            lines += d && !dark ? 1 : 0;
            dark = d;
        }
        return lines;
    }

    /** A won battle gives exp, money, a level and five gems a monster; the charm takes a socket and
     *  合成 merges them twice, into one gem 82 a monster, which the bag's gem tab lists; in the bag a
     *  peach restores a hurt hero. */
    @Test
    public void touchingMonsterStartsBattleWonThenGemsMergeAndBagRestores() {
        newGame();
        touchMonster();
        // the rewards' pages, the first one shorter under its icon, show every line between them
        int shown = 0;
        int total = -1;
        for (int i = 0; i < 100 && scene() == 2; i++) {
            Object list = Host.get(h.getStatic(CANVAS, "battleScreen"), "dialog");
            if (list != null && (Integer) Host.get(list, "state") == 1 && (Boolean) Host.get(list, "colored")) {
                total = (Integer) Host.get(list, "wrappedTotal");
                h.run(300);
                shown += listLines();
            }
            h.press('5');
        }
        assertEquals(total, shown);
        assertTrue(h.waitFor(() -> scene() == 1, 5000));
        assertTrue((Integer) Host.call(Host.call(progress(), "getItem", 0), "getMaxLevel") > 1);
        assertTrue((Integer) Host.call(Host.call(progress(), "getItem", 0), "getExp") > 0);
        assertTrue((Integer) Host.call(progress(), "getCoins") > 0);
        int gems = (Integer) Host.call(progress(), "getLevel", 80); // three from each of 1 to 3 monsters
        assertTrue(gems > 0 && gems % 3 == 0);
        assertEquals(gems / 3 * 2, Host.call(progress(), "getLevel", 81));
        ringPage(6); // the hero, the charm slot, 装备, the charm; down to its socket, 合成
        h.press('5');
        for (int i = 0; i < 5; i++) {
            h.press(Host.DOWN);
        }
        for (int key : new int[] {'5', '5', '5', Host.DOWN, '5', '5'}) {
            h.press(key);
        }
        assertEquals(76, ((int[]) Host.get(Host.call(progress(), "getItem", 0), "equipment"))[5]);
        assertEquals(0, Host.call(progress(), "getLevel", 80));
        assertEquals(0, Host.call(progress(), "getLevel", 81));
        assertEquals(gems / 3, Host.call(progress(), "getLevel", 82));
        for (int i = 0; i < 6 && scene() != 1; i++) {
            h.press(Host.RSK);
        }
        assertTrue(h.waitFor(() -> scene() == 1, 3000));
        Object role = Host.call(progress(), "getItem", 0);
        Host.call(role, "setPrimary", 1);
        int peaches = (Integer) Host.call(progress(), "getStars", 1);
        ringPage(4);
        Object bag = ((Object[]) Host.get(h.getStatic("com.obvilio.other.ScreenSwitcher", "instance"), "pages"))[4];
        h.press(Host.RIGHT); // 宝石
        assertEquals("极品红宝石", ((String[]) Host.get(bag, "names"))[0]);
        h.press(Host.LEFT); // 恢复: the peach, the hero
        h.press('5');
        h.press('5');
        assertEquals(peaches - 1, Host.call(progress(), "getStars", 1));
        assertTrue((Integer) Host.call(role, "getPrimary") > 1);
    }

    /** 小沙 joins when spoken to; 战斗人员调整 takes 小石猴 out and, on 小沙's tab, keeps 小沙, the
     *  last fighter, in, so 小沙 alone fights the next battle. */
    @Test
    public void secondMemberJoinsAndPartyOrderChangesWhoFights() {
        newGame();
        talkTo(200, 60);
        boolean[] party = (boolean[]) Host.call(progress(), "getCleared");
        assertTrue(h.waitFor(() -> party[1], 3000));
        ringPage(2);
        h.press('5');
        assertEquals(false, party[0]);
        h.press(Host.RIGHT);
        // 小沙's tab lists his skills down to 法术1, the table's first id
        Object skills = ((Object[]) Host.get(h.getStatic("com.obvilio.other.ScreenSwitcher", "instance"), "pages"))[2];
        assertTrue(java.util.Arrays.asList((String[]) Host.get(skills, "entryNames")).contains("法术1"));
        h.press('5');
        assertEquals(true, party[1]);
        h.press(Host.RSK);
        assertEquals(false, party[0]);
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> scene() == 1, 3000));
        touchMonster();
        Object shaSha = Host.call(progress(), "getItem", 1);
        assertTrue(h.waitFor(() -> hero0() != null && Host.get(hero0(), "battleData") == shaSha, 8000));
    }

    /** From the world's start: up, across to x, up to the NPC at y, then talk and close its message. */
    private void talkTo(int x, int y) {
        for (int i = 0; i < 20 && (Integer) Host.get(hero(), "posY") > (170 << 10); i++) {
            h.hold(Host.UP, 150);
        }
        for (int i = 0; i < 30 && Math.abs(posX() - x) > 4; i++) {
            h.hold(posX() > x ? Host.LEFT : Host.RIGHT, 150);
        }
        for (int i = 0; i < 30 && (Integer) Host.get(hero(), "posY") > (y + 8 << 10); i++) {
            h.hold(Host.UP, 150);
        }
        h.press('5');
        assertTrue(h.waitFor(() -> Host.get(world(), "dialog") != null, 3000));
        h.press('5');
    }

    /** A mini-game level from the NPC at (x, 60); its NPC at (120, 100) starts the game. */
    private void miniGame(int x, int level, int state) {
        newGame();
        talkTo(x, 60);
        assertTrue(h.waitFor(() -> scene() == 1 && (Integer) h.getStatic("com.obvilio.game.GameScene", "levelId") == level, 20000));
        talkTo(120, 100);
        assertTrue(h.waitFor(() -> worldState() == state, 3000));
    }

    /** 扔猪: five throws locked as the orbit crosses the target; three hits win (10), fewer lose (-2). */
    @Test
    public void throwGamePlaysToItsResult() {
        miniGame(80, 17, 16);
        for (int t = 0; t < 5 && worldState() == 16; t++) {
            h.waitFor(() -> worldState() != 16 || (Integer) Host.get(world(), "subState") == 1
                    && Host.get(world(), "orbit") != null && (Integer) Host.get(Host.get(world(), "orbit"), "angle") == 0, 5000);
            h.press('5');
            h.waitFor(() -> worldState() != 16 || (Integer) Host.get(world(), "subState") == 1, 5000);
        }
        assertTrue(h.waitFor(() -> worldState() == 0, 35000));
        int hits = (Integer) Host.get(world(), "hitCount");
        assertEquals(hits >= 3 ? 10 : -2, Host.call(world(), "getResult"));
        assertTrue(hits > 0);
    }

    /** 掷骰: five rolls of five digits, each typed back; three rolls typed right win (10). */
    @Test
    public void diceGameWonByTypingTheDigitsBack() {
        miniGame(160, 51, 17);
        for (int t = 0; t < 5 && worldState() == 17; t++) {
            assertTrue(h.waitFor(() -> (Integer) Host.get(world(), "subPhase") == 4, 10000));
            for (int d : (int[]) Host.get(world(), "dice")) {
                h.press('1' + d);
            }
            h.waitFor(() -> (Integer) Host.get(world(), "subPhase") != 4, 3000);
        }
        assertTrue(h.waitFor(() -> worldState() == 0, 10000));
        assertEquals(10, Host.call(world(), "getResult"));
    }

    private int battleState() {
        return (Integer) Host.get(h.getStatic(CANVAS, "battleScreen"), "state");
    }

    /** Command `index` of 攻击/技能/防御/物品/逃跑, then its first entry and target. */
    private void command(int index) {
        command(index, 3);
        assertTrue(h.waitFor(() -> battleState() != 0, 3000));
    }

    /** The command after the hero's menu opens, confirmed with `confirms` presses of '5'. */
    private void command(int index, int confirms) {
        assertTrue(h.waitFor(() -> battleState() == 0 && (Integer) Host.get(hero0(), "state") == 0, 8000));
        for (int i = 0; i < index; i++) {
            h.press(Host.DOWN);
        }
        for (int i = 0; i < confirms; i++) {
            h.press('5');
        }
    }

    private Object hero0() {
        return ((Object[]) Host.get(h.getStatic(CANVAS, "battleScreen"), "heroes"))[0];
    }

    /** Up, left and up to the NPC at (40, 120), whose script starts a battle with three enemies. */
    private void scriptBattle() {
        newGame();
        talkTo(40, 120);
        assertTrue(h.waitFor(() -> scene() == 2, 5000));
        assertTrue(h.waitFor(() -> (Integer) Host.get(h.getStatic(CANVAS, "battleScreen"), "actorCount") == 4, 8000));
    }

    /** The first enemy casts 定身术: the 定 mark shows above the hero's box, and 技能 is refused. */
    @Test
    public void heldHeroShowsItsMarkAndCannotUseSkills() {
        scriptBattle();
        command(0, 0);
        assertEquals(0x5a9646, h.screen().getRGB(6, 271) & 0xffffff); // the ground above the box
        for (int i = 0; i < 10 && (Boolean) Host.call(hero0(), "canMove"); i++) {
            command(2, 0);
            h.press('5');
            h.waitFor(() -> !(Boolean) Host.call(hero0(), "canMove"), 8000);
        }
        command(0, 0);
        assertEquals(false, Host.call(hero0(), "canMove"));
        assertEquals(0xe6b446, h.screen().getRGB(6, 271) & 0xffffff); // the mark (sprite 109, frame 3)
        h.press(Host.DOWN);
        h.press('5');
        assertEquals(0, Host.get(hero0(), "state"));
    }

    @Test
    public void battleDefendAndItem() {
        newGame();
        touchMonster();
        command(2);
        int peaches = (Integer) Host.call(progress(), "getStars", 1);
        command(3);
        assertTrue(h.waitFor(() -> (Integer) Host.call(progress(), "getStars", 1) == peaches - 1, 5000));
        // the peach restores sp too: that number is drawn with the digits' second, red image
        assertTrue(h.waitFor(() -> pixels(0, 0, 240, 320, 0xe62828) > 0, 5000));
    }

    @Test
    public void reachingTheEndRollsCreditsThenMenu() {
        newGame();
        // around the shopkeeper and clear of the monster's ground, down to the crossroads zone
        for (int i = 0; i < 20 && (Integer) Host.get(hero(), "posY") > (170 << 10); i++) {
            h.hold(Host.UP, 150);
        }
        for (int i = 0; i < 30 && posX() < 212; i++) {
            h.hold(Host.RIGHT, 150);
        }
        for (int i = 0; i < 40 && Host.get(world(), "dialog") == null; i++) {
            h.hold(Host.DOWN, 150);
        }
        h.press('5');
        assertTrue(h.waitFor(() -> worldState() == 9, 5000));
        assertTrue(h.waitFor(() -> worldState() == 10, 40000));
        // 恭喜通关 in dark text on the light band
        assertEquals(0xfefec6, h.screen().getRGB(5, 100) & 0xffffff);
        assertTrue(h.waitFor(() -> pixels(60, 140, 120, 40, -1) > 0, 3000));
        h.press('5');
        assertTrue(h.waitFor(() -> menuState() == 2, 10000));
    }

    @Test
    public void countdownRunsOutThenEpilogueThenMenu() {
        newGame();
        Object clock = h.getStatic(CANVAS, "clock");
        assertEquals(true, Host.call(clock, "isCountingDown"));
        assertEquals(3, Host.call(clock, "getCountdownHours"));
        Host.set(clock, "countdownHours", 0);
        Host.set(clock, "countdownMinutes", 0);
        Host.set(clock, "countdownSeconds", 1);
        assertTrue(h.waitFor(() -> worldState() == 15, 5000));
        h.press('5');
        assertTrue(h.waitFor(() -> menuState() == 8, 3000));
        assertTrue(h.waitFor(() -> menuState() == 2, 20000));
    }

    private int countdown() {
        Object clock = h.getStatic(CANVAS, "clock");
        return (Integer) Host.call(clock, "getCountdownHours") * 3600 + (Integer) Host.call(clock, "getCountdownMinutes") * 60
                + (Integer) Host.call(clock, "getCountdownSeconds");
    }

    @Test
    public void interruptionPausesUntilSelect() {
        newGame();
        Host.call(h.midlet(), "pauseApp");
        assertTrue(h.waitFor(() -> scene() == 6, 2000));
        int left = countdown();
        h.press('5');
        assertEquals(6, scene());
        h.run(6000);
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> scene() == 1, 2000));
        h.run(2000); // the paused seconds stay on the clock
        assertTrue(left - countdown() < 5);
    }

    @Test
    public void newGameWalksAndTalks() {
        newGame();
        assertEquals(1, Host.call(Host.call(progress(), "getItem", 0), "getMaxLevel"));
        int y = (Integer) Host.get(hero(), "posY");
        h.hold(Host.UP, 2500);
        assertTrue((Integer) Host.get(hero(), "posY") < y - (40 << 10));
        h.press('5');
        assertTrue(h.waitFor(() -> Host.get(world(), "dialog") != null, 3000));
        h.press('5');
        assertTrue(h.waitFor(() -> Host.get(world(), "dialog") == null, 3000));
    }
    /** Flee fails now and then (a 30% roll); each failure hands the turn on until one succeeds. */
    @Test
    public void fleeEndsTheBattle() {
        newGame();
        touchMonster();
        for (int i = 0; i < 10 && scene() == 2; i++) {
            command(4, 1);
            assertTrue(h.waitFor(() -> Host.get(h.getStatic(CANVAS, "battleScreen"), "dialog") != null, 5000));
            h.press('5');
            h.waitFor(() -> scene() != 2 || battleState() == 0, 8000);
        }
        assertEquals(1, scene());
    }

    /** The scripted battle's first enemy hits harder than the hero can take: defending turn after
     *  turn, the hero falls; the failure text, the epilogue, the menu. */
    @Test
    public void defeatLeadsToEpilogueThenMenu() {
        scriptBattle();
        for (int i = 0; i < 20 && scene() == 2 && (Integer) Host.get(hero0(), "hp") > 0; i++) {
            command(2, 0);
            h.press('5');
            h.waitFor(() -> scene() != 2 || battleState() != 0, 3000);
            h.waitFor(() -> scene() != 2 || battleState() == 0, 15000);
        }
        assertEquals(0, Host.get(hero0(), "hp"));
        assertTrue(h.waitFor(() -> menuState() == 2, 20000));
    }

    @Test
    public void skillInBattleSpendsSp() {
        newGame();
        touchMonster();
        command(1, 0);
        int sp = (Integer) Host.get(hero0(), "sp");
        h.press('5');
        h.press('5');
        h.press('5');
        assertTrue(h.waitFor(() -> (Integer) Host.get(hero0(), "sp") < sp, 15000));
    }
}
