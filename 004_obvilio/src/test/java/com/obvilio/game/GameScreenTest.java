package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import testkit.Host;

/** The brawler's jobs, each from the MIDlet's start, keys as a player presses them. */
public class GameScreenTest {
    private static final String SCREEN = "com.obvilio.game.GameScreen";
    private Host h;

    @After
    public void close() {
        if (h != null) {
            h.close();
        }
    }

    private int state() {
        return (Integer) h.getStatic(SCREEN, "screenState");
    }

    private void waitState(int state, int ms) {
        assertTrue("state " + state + ", is " + state(), h.waitFor(() -> state() == state, ms));
    }

    /** Logos, the sound question (LSK: yes), the title, loading, the main menu. */
    private void toMenu() {
        h = Host.start("com.obvilio.engine.GameMIDlet", 176, 208);
        waitState(23, 10000);
        h.press(Host.LSK);
        waitState(24, 3000);
        assertEquals(Boolean.TRUE, h.getStatic(SCREEN, "soundOn"));
        h.press('5');
        waitState(2, 10000);
    }

    @Test
    public void startReachesMainMenu() {
        toMenu();
        assertEquals("新游戏", ((String[]) h.getStatic(SCREEN, "menuItems"))[1]);
    }

    private Object hero() {
        return Host.get(Host.get(h.current(), "world"), "hero");
    }

    private int heroInt(String field) {
        return (Integer) Host.get(hero(), field);
    }

    /** New game: chapter text (RSK goes on), chapter title, story dialog, loading, play. */
    private void toPlay() {
        toMenu();
        h.press('5');
        waitState(18, 3000);
        h.press(Host.RSK);
        waitState(15, 3000);
        h.press('5');
        waitState(14, 3000);
        while (state() == 14) {
            h.press('5');
        }
        waitState(4, 10000);
        h.run(1000);
    }

    /** Moves the menu selection by steps (negative: up), selects, waits for the state. */
    private void select(int steps, int state) {
        for (int i = 0; i < Math.abs(steps); i++) {
            h.press(steps > 0 ? Host.DOWN : Host.UP);
        }
        h.press('5');
        waitState(state, 3000);
    }

    @Test
    public void menuHelpAboutLoadSoundExit() {
        toMenu();
        int[][] moves = {{4, 9}, {1, 10}, {-4, 26}, {1, 23}};
        for (int[] move : moves) {
            select(move[0], move[1]);
            h.press(Host.RSK);
            waitState(2, 3000);
        }
        assertEquals(Boolean.FALSE, h.getStatic(SCREEN, "soundOn"));
        for (int i = 0; i < 4; i++) {
            h.press(Host.DOWN);
        }
        h.press('5');
        assertTrue(h.waitFor(() -> h.current() == null, 3000));
    }

    @Test
    public void newGameReachesPlayAndPlayerMoves() {
        toPlay();
        assertEquals(0, h.getStatic(SCREEN, "chapter"));
        assertEquals(0xFFFA00, h.screen().getRGB(40, 8) & 0xFFFFFF);
        int x = heroInt("posX");
        h.hold(Host.RIGHT, 800);
        assertTrue(heroInt("posX") > x);
        h.run(500);
        h.hold('5', 100);
        assertEquals(19, heroInt("frame"));
        h.run(1000);
        h.hold('0', 600);
        assertEquals(23, heroInt("frame"));
        assertEquals(6, h.getStatic("com.obvilio.game.PlayerSprite", "lives"));
        h.run(1000);
        int y = heroInt("posY");
        h.hold(Host.UP, 200);
        assertTrue(heroInt("posY") < y);
        h.run(1500);
        h.press('1');
        x = heroInt("posX");
        h.press('1');
        assertTrue(heroInt("posX") < x);
        assertEquals(Boolean.FALSE, Host.get(hero(), "grounded"));
        h.run(1500);
        h.press('7');
        assertEquals(Boolean.TRUE, Host.get(hero(), "diving"));
        h.run(1500);
        h.hold(Host.DOWN, 600);
        assertEquals(30, heroInt("frame"));
    }

    @Test
    public void leftSoftKeyPausesToMenuWithReturnToGame() {
        toPlay();
        h.press(Host.LSK);
        waitState(2, 3000);
        assertEquals("返回游戏", ((String[]) h.getStatic(SCREEN, "menuItems"))[1]);
        h.press('5');
        waitState(4, 3000);
    }

    private static final String PLAYER = "com.obvilio.game.PlayerSprite";
    private static final String SCENE = "com.obvilio.engine.MapScene";

    private byte[] record() {
        return (byte[]) h.getStatic("com.obvilio.engine.GameUtils", "recordData");
    }

    /** The first live object of that type from that slot on, or null. */
    private Object find(int type, int fromSlot) {
        Object[] objects = (Object[]) h.getStatic(SCENE, "objects");
        for (int i = fromSlot; i < objects.length; i++) {
            if (objects[i] != null && (Integer) Host.get(objects[i], "type") == type) {
                return objects[i];
            }
        }
        return null;
    }

    /** Walks right until the hero reaches x (pixels) or time is up. */
    private void walkTo(int x) {
        for (int i = 0; i < 60 && state() == 4 && (heroInt("posX") >> 10) < x; i++) {
            h.hold(Host.RIGHT, 400);
        }
    }

    @Test
    public void pickupHealsAndCheckpointSaves() {
        toPlay();
        h.setStatic(PLAYER, "healthBar", 30);
        walkTo(130);
        assertEquals(64, h.getStatic(PLAYER, "healthBar"));
        walkTo(215);
        assertEquals(13, record()[2]);
        assertEquals(10, record()[4]);
    }

    @Test
    public void waveBossAndChapterClearSaveNextChapter() {
        toPlay();
        walkTo(420);
        // The wave's enemies (mode 0) are made on the ground beyond the view's right edge and walk
        // in; they and the map's enemy are beaten, one at a time or together, as the boss nears.
        int slots = (Integer) h.getStatic(SCENE, "objectCount");
        assertTrue(h.waitFor(() -> find(1, slots) != null, 5000));
        Object enemy = find(1, slots);
        h.run(500);
        assertEquals(Boolean.TRUE, Host.get(enemy, "grounded"));
        assertEquals(11, ((Integer) Host.get(enemy, "posY") >> 10) / 16);
        assertTrue("at " + viewX(enemy), viewX(enemy) > 88);
        assertTrue("at " + viewX(enemy), h.waitFor(() -> viewX(enemy) >= 0 && viewX(enemy) < 176, 5000));
        Object world = Host.get(h.current(), "world");
        for (int i = 0; i < 20 && ((Integer) Host.get(world, "remainingTime") > 0 || enemyInPlay() != null); i++) {
            Object next = enemyInPlay();
            if (next != null) {
                beat(next);
            } else {
                h.run(300);
            }
        }
        assertEquals(0, Host.get(world, "remainingTime"));
        walkTo(420);
        assertTrue(h.waitFor(() -> find(26, 0) != null, 3000));
        Object boss = find(26, 0);
        int bossHealth = (Integer) h.getStatic("com.obvilio.game.Hero", "health");
        for (int i = 0; i < 40 && (Integer) h.getStatic("com.obvilio.game.Hero", "health") == bossHealth; i++) {
            h.hold(Host.RIGHT, 300);
            h.hold('5', 100);
        }
        assertTrue((Integer) h.getStatic("com.obvilio.game.Hero", "health") < bossHealth);
        assertEquals(boss, Host.get(Host.get(h.current(), "world"), "dialog"));
        walkTo(700);
        waitState(21, 10000);
        h.press('5');
        waitState(15, 3000);
        assertEquals(1, record()[0]);
        h.run(500);
        assertEquals(1, h.getStatic(SCREEN, "chapter"));
    }

    /** An enemy of type 1 in play (the map's or the wave's), or null. */
    private Object enemyInPlay() {
        for (Object o : (Object[]) h.getStatic(SCENE, "objects")) {
            if (o != null && (Integer) Host.get(o, "type") == 1 && Host.get(o, "added").equals(Boolean.TRUE)) {
                return o;
            }
        }
        return null;
    }

    private int viewX(Object sprite) {
        return (Integer) Host.get(sprite, "posX") - (Integer) Host.get(h.current(), "cameraX") >> 10;
    }

    /** Health gone: the boss's taunt, '5': "按5键复活", '5': play again. */
    private void dieAndRevive() {
        h.setStatic(PLAYER, "healthBar", 0);
        revive(5000);
    }

    /** Waits up to ms for the death's taunt; '5': "按5键复活", '5': play again at the checkpoint. */
    private void revive(int ms) {
        waitState(7, ms);
        h.press('5');
        waitState(25, 3000);
        h.press('5');
        waitState(4, 3000);
    }

    @Test
    public void deathShowsTauntThenRevivesAtCheckpoint() {
        toPlay();
        walkTo(240);
        int y = heroInt("posY");
        dieAndRevive();
        assertEquals(68, h.getStatic(PLAYER, "healthBar"));
        assertTrue(Math.abs((heroInt("posX") >> 10) - 13 * 16) < 16);
        assertEquals(y, heroInt("posY"));
        // Dead again, RSK on "按5键复活" leaves for the menu.
        h.setStatic(PLAYER, "healthBar", 0);
        waitState(7, 5000);
        h.press('5');
        waitState(25, 3000);
        h.press(Host.RSK);
        waitState(2, 3000);
        assertEquals("新游戏", ((String[]) h.getStatic(SCREEN, "menuItems"))[1]);
    }

    private static final String UTILS = "com.obvilio.engine.GameUtils";

    /** A save of that chapter, as clearing the chapter before leaves it. */
    private void saveAt(int chapter) {
        h.callStatic(UTILS, "setField", 0, chapter);
        h.callStatic(UTILS, "setField", 6, 100);
        h.callStatic(UTILS, "saveRecord");
    }

    @Test
    public void newGameAsksBeforeOverwritingASave() {
        toMenu();
        saveAt(7);
        h.press('5');
        waitState(29, 3000);
        h.press(Host.RSK);
        waitState(2, 3000);
    }

    private static final String BOSS = "com.obvilio.game.Hero";

    private Object speaker() {
        return h.getStatic(SCREEN, "speakerName");
    }

    /** The boss sets state 20 before it reads its line. */
    private void waitSpeaker(String name) {
        assertTrue(h.waitFor(() -> name.equals(speaker()), 3000));
    }

    /** Walks to the exit; the score, '5': the next chapter's title, '5': its story or text page. */
    private void clearChapter() {
        for (int i = 0; i < 60 && state() == 4; i++) {
            h.hold(Host.RIGHT, 400);
        }
        waitState(21, 10000);
        h.press('5');
        assertTrue(h.waitFor(() -> state() != 21, 3000));
        if (state() == 15) {
            h.press('5');
        }
        assertTrue(h.waitFor(() -> state() == 14 || state() == 18, 3000));
    }

    /**
     * From a save of chapter 4: its story dialog; chapter 5's story dialog, the boss's dialog when
     * it comes in view, its attacks on a hero who stands still, down to a death, its dialog again
     * after the revive, the fight, its last line when beaten; chapters 6 and 7; chapter 8's boss
     * dialog, the ending text, the score and game over.
     */
    @Test
    public void storyDialogsBossesAndTheEnding() {
        toMenu();
        loadChapter(3);
        waitState(14, 3000);
        assertEquals("多纳泰罗", speaker());
        h.press('5');
        assertEquals("斯普林特", speaker());
        h.press('5');
        waitState(4, 10000);
        assertEquals(0, h.getStatic(BOSS, "mode"));
        clearChapter();
        for (String name : new String[] {"多纳泰罗", "斯普林特", "多纳泰罗"}) {
            assertEquals(name, speaker());
            h.press('5');
        }
        waitState(4, 10000);
        assertEquals(1, h.getStatic(BOSS, "mode"));
        for (int life = 0; life < 2; life++) {
            if (life > 0) {
                // Standing beside the boss: each of its attacks takes 8 of the hero's health, down
                // to a death, and the revive.
                final int health = (Integer) h.getStatic(PLAYER, "healthBar");
                assertTrue(h.waitFor(() -> (Integer) h.getStatic(PLAYER, "healthBar") < health, 10000));
                assertEquals(health - 8, h.getStatic(PLAYER, "healthBar"));
                revive(90000);
            }
            for (int i = 0; i < 60 && state() == 4; i++) {
                h.hold((Integer) Host.get(find(26, 0), "posX") < heroInt("posX") ? Host.LEFT : Host.RIGHT, 400);
            }
            waitState(20, 3000);
            waitSpeaker("斯雷德");
            h.press('5');
            assertEquals("多纳泰罗", speaker());
            h.press('5');
            waitState(4, 3000);
            assertEquals(6, h.getStatic(BOSS, "mode"));
        }
        // The fight at normal health, at a player's pace: a fifth of a second, then he walks
        // toward the boss while it stands farther than his punch reaches and punches it when it
        // is near; a death revives him at the checkpoint, where its dialog comes again. It is won
        // within three deaths. The chapter's exit is shut, so only the beaten boss ends it. The
        // walls hold the boss on the map, and it is listed in every cell, so it keeps its health.
        int deaths = 0;
        for (int i = 0, health = 108, last = 4; i < 600 && deaths < 4; i++) {
            int state = state();
            int now = (Integer) h.getStatic(BOSS, "health");
            assertTrue(health + " -> " + now, now <= health);
            health = now;
            if (state == 20 && health <= 0) {
                break;
            }
            deaths += state == 7 && last != 7 ? 1 : 0;
            last = state;
            if (state == 7 || state == 25 || state == 20) {
                h.press('5');
            } else if (state == 4 && health > 0) {
                h.run(200);
                if (state() != 4 || (Integer) h.getStatic(BOSS, "health") <= 0) {
                    continue;
                }
                int x = (Integer) Host.get(find(26, 0), "posX") >> 10;
                assertTrue("boss at " + x, x > 48 && x < 656);
                int d = x - (heroInt("posX") >> 10);
                if (Math.abs(d) > 24) {
                    h.hold(d < 0 ? Host.LEFT : Host.RIGHT, 300);
                } else {
                    h.press('5');
                }
            } else {
                h.run(100);
            }
        }
        assertTrue("deaths " + deaths, deaths < 4);
        waitState(20, 3000);
        waitSpeaker("斯雷德");
        h.press('5');
        waitState(21, 3000);
        for (int chapter = 5; chapter <= 7; chapter++) {
            clearChapter();
            h.press(Host.RSK);
            waitState(4, 10000);
            assertEquals(chapter, h.getStatic(SCREEN, "chapter"));
        }
        walkTo(700);
        waitState(20, 5000);
        while (state() == 20) {
            h.press('5');
        }
        assertEquals(4, h.getStatic(BOSS, "mode"));
        walkTo(700);
        waitState(30, 10000);
        h.press(Host.RSK);
        waitState(21, 3000);
        h.press('5');
        waitState(13, 3000);
        h.press('5');
        waitState(2, 3000);
    }

    /** Loads a save of that chapter from the menu; the chapter title is up. */
    private void loadChapter(int chapter) {
        saveAt(chapter);
        h.press(Host.DOWN);
        h.press('5');
        waitState(15, 3000);
        assertEquals(chapter, h.getStatic(SCREEN, "chapter"));
        h.press('5');
    }

    /** Punches the enemy, turning to it, until it is gone. */
    private void beat(Object enemy) {
        for (int i = 0; i < 60 && Host.get(enemy, "added").equals(Boolean.TRUE); i++) {
            boolean left = (Integer) Host.get(enemy, "posX") < heroInt("posX");
            h.hold(left ? Host.LEFT : Host.RIGHT, 60);
            h.hold('5', 100);
        }
        assertEquals(Boolean.FALSE, Host.get(enemy, "added"));
    }

    @Test
    public void plainEnemyIsPunchedAndBeaten() {
        toPlay();
        h.setStatic(PLAYER, "healthBar", 10000);
        walkTo(270);
        assertTrue(h.waitFor(() -> find(1, 0) != null, 5000));
        beat(find(1, 0));
        assertEquals(200, h.getStatic("com.obvilio.engine.Sprite", "score"));
        h.run(300);
        assertEquals(0xFFFFFF, h.screen().getRGB(124, 11) & 0xFFFFFF);
        assertTrue((h.screen().getRGB(131, 11) & 0xFFFFFF) != 0xFFFFFF);
    }

    /** Up at a switch: standing in the map's switch zone (event 8) makes up queue the switch. */
    private void operateSwitch() {
        assertTrue(h.waitFor(() -> h.getStatic(PLAYER, "freezeInput").equals(Boolean.TRUE), 3000));
        h.press(Host.UP);
    }

    /**
     * Chapter 1: up under the ladder climbs onto the ledge; its switch asks for the key card, then
     * uses it and opens the exit; the tutorial and the ambush warning on the way there.
     */
    @Test
    public void climbSwitchTutorialAmbushExit() {
        toMenu();
        loadChapter(1);
        waitState(18, 3000);
        h.press(Host.RSK);
        waitState(4, 10000);
        h.press(Host.UP);
        assertTrue(h.waitFor(() -> heroInt("frame") == 11, 3000));
        h.hold(Host.UP, 1500);
        assertTrue(h.waitFor(() -> Host.get(hero(), "grounded").equals(Boolean.TRUE), 3000));
        assertEquals(80, heroInt("posY") >> 10, 1);
        operateSwitch();
        waitState(19, 3000);
        h.press('5');
        waitState(4, 3000);
        for (int i = 0; i < 10 && h.getStatic(PLAYER, "bonusCollected").equals(Boolean.FALSE); i++) {
            h.hold(Host.RIGHT, 60);
        }
        Object door = find(17, 0);
        assertEquals(0, Host.get(door, "frame"));
        operateSwitch();
        assertTrue(h.waitFor(() -> (Integer) Host.get(door, "frame") == 1, 3000));
        assertEquals(Boolean.FALSE, h.getStatic(PLAYER, "bonusCollected"));
        walkTo(140);
        waitState(22, 3000);
        assertEquals(Boolean.FALSE, h.getStatic(SCREEN, "directionTutorial"));
        h.press('5');
        waitState(4, 3000);
        walkTo(220);
        waitState(28, 3000);
        h.press('5');
        waitState(4, 3000);
        walkTo(310);
        waitState(21, 10000);
    }
}
