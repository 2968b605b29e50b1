/*
 * Drives the game's MIDlet through the testkit Host as a player would, pressing keys and touches,
 * then reads the scene manager, the focused player actor and GameLevel's statics by reflection to
 * check the outcome. The helpers build on each other: toMainMenu starts a 240 by 320 host and
 * walks past the sound question and title to state 2, toMap opens the map (level 20), enter picks
 * a level on it, and toPlay waits until the player stands on the ground. Each test starts its own
 * Host, and close shuts it afterwards. Waits poll with millisecond timeouts, and retry loops cap
 * their tries so a failure ends in an assertion rather than a hang.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Test;

import testkit.Host;

/** The platformer, played from its MIDlet as a player does. */
public class GameTest {
    /**
     * Class whose statics (score, lives, coins, phase, powerUp, timeLeft) are read and written
     * through h.getStatic and h.setStatic.
     */
    private static final String LEVEL = "com.obvilio.game.GameLevel";
    private Host h;
    /**
     * The canvas's sceneManager; its state field is the screen number that every wait keys on, so
     * toMainMenu must set it before state() is called.
     */
    private Object flow;

    private int state() {
        return (Integer) Host.get(flow, "state");
    }

    /**
     * Fails with both the wanted and the current state in the message when the state does not
     * arrive within ms milliseconds.
     */
    private void reach(int state, int ms) {
        assertTrue("state " + state + ", at " + state(), h.waitFor(() -> state() == state, ms));
    }

    private Object player() {
        // Asks the current scene for its focus on each call, so after a level or form change it
        // returns the new actor, not one held from earlier.
        return Host.call(Host.get(flow, "scene"), "getFocus");
    }

    private int px(String field) {
        // Positions are fixed point with 10 fraction bits: a posY of 295936 gives 295936 >> 10 =
        // 289 pixels.
        return (Integer) Host.get(player(), field) >> 10;
    }

    /** Splash, loading, 14: sound question (right soft key: off), 21: title, 2: main menu. */
    private void toMainMenu() {
        h = Host.start("com.obvilio.engine.GameMIDlet", 240, 320);
        flow = Host.get(Host.get(h.midlet(), "canvas"), "sceneManager");
        // The long first timeout also covers the splash and loading screens.
        reach(14, 15000);
        h.press(Host.RSK);
        reach(21, 3000);
        h.run(1500);
        h.press(Host.FIRE);
        reach(2, 3000);
    }

    /** Main menu: new game (row 0) opens the map, level 20, on its first node. */
    private void toMap() {
        toMainMenu();
        h.press(Host.FIRE);
        reach(5, 10000);
        assertEquals(20, Host.get(flow, "currentLevel"));
        assertEquals(2, Host.get(player(), "controlMode"));
    }

    /** Fire on the map's node enters the level it opens. */
    private void enter(int level) {
        h.press(Host.FIRE);
        // Waits on both state 5 and the level number, because the map itself also runs in state 5,
        // so the state alone can't show the new level has loaded.
        assertTrue(h.waitFor(() -> state() == 5 && (Integer) Host.get(flow, "currentLevel") == level, 10000));
    }

    /** Plays level 0, from the map's first node, once the player has settled on the ground (y 289). */
    private void toPlay() {
        toMap();
        enter(0);
        assertTrue(h.waitFor(() -> px("posY") == 289, 3000));
    }

    @After
    public void close() {
        // h stays null when a test fails before Host.start returns.
        if (h != null) {
            h.close();
        }
    }

    @Test
    public void startReachesMainMenu() {
        toMainMenu();
        assertEquals(0, Host.get(Host.get(flow, "overlay"), "selected"));
    }

    /** Main menu row (0 new game, 1 continue, 2 sound, 3 help, 4 about, 5 exit), with down and fire. */
    private void choose(int row) {
        Object menu = Host.get(flow, "overlay");
        // Re-reads selected after each press and steps toward row, so it stops exactly on it: from
        // row 0, row 3 takes three downs.
        for (int at; (at = (Integer) Host.get(menu, "selected")) != row; ) {
            h.press(at < row ? Host.DOWN : Host.UP);
        }
        h.press(Host.FIRE);
    }

    /** In play, left soft key: the in-game menu; its row 3 returns to the main menu. */
    private void backToMainMenu() {
        h.press(Host.LSK);
        reach(3, 2000);
        // Three downs reach row 3 only if the in-game menu opens on row 0.
        for (int i = 0; i < 3; i++) {
            h.press(Host.DOWN);
        }
        h.press(Host.FIRE);
        reach(2, 2000);
    }

    @Test
    public void mainMenuJobs() {
        toMainMenu();
        choose(1);
        reach(23, 2000);
        h.press(Host.RSK);
        reach(2, 2000);
        choose(3);
        reach(11, 2000);
        h.press(Host.RSK);
        reach(2, 2000);
        choose(4);
        reach(10, 2000);
        h.press(Host.RSK);
        reach(2, 2000);
        Object settings = Host.get(flow, "settings");
        choose(2);
        // After choose(2), record 0 of the settings store is expected to read 1.
        assertEquals(1, Host.call(settings, "readInt", 0, 1));
        choose(0);
        reach(5, 10000);
        backToMainMenu();
        // Once a game has been played, new game leads to state 20 instead of the map, and the
        // right soft key backs out of it.
        choose(0);
        reach(20, 2000);
        h.press(Host.RSK);
        reach(2, 2000);
        choose(1);
        reach(5, 10000);
        backToMainMenu();
        choose(5);
        // Exit leaves no current displayable on the host.
        assertTrue(h.waitFor(() -> h.current() == null, 3000));
    }

    @Test
    public void runsAndJumps() {
        toPlay();
        int x = px("posX");
        int ground = px("posY");
        h.hold(Host.RIGHT, 1200);
        assertTrue("ran right from " + x, px("posX") > x + 20);
        h.hold(Host.UP, 300);
        assertTrue("jumped from " + ground, h.waitFor(() -> px("posY") < ground - 20, 1500));
        assertTrue("landed", h.waitFor(() -> px("posY") == ground, 3000));
    }

    /** Past the dialog the view has scrolled: the ledge (x 240 to 287, y 240 to 255) shows all its tiles where it
     *  is in view, and the ground (y 288 on) spans the screen. */
    @Test
    public void theMapIsDrawnWholeAsItScrolls() {
        toPlay();
        runUntil(500, false, () -> state() == 5 && px("posX") >= 200);
        h.run(1500);
        // viewX is also fixed point; screen x is world x minus v, so with v 100 the ledge at world
        // x 240 to 287 shows at screen x 140 to 187, and the loop bounds clamp that to the
        // 240-pixel screen.
        int v = (Integer) Host.get(Host.get(h.midlet(), "canvas"), "viewX") >> 10;
        BufferedImage screen = h.screen();
        int brown = 0x965a1e;
        for (int x = Math.max(0, 240 - v); x < Math.min(240, 288 - v); x++) {
            // The mask drops the alpha byte before the colour is compared.
            assertEquals("ledge at " + (x + v) + ", view " + v, brown, screen.getRGB(x, 248) & 0xffffff);
        }
        for (int x = 0; x < 240; x++) {
            assertEquals("ground at " + (x + v) + ", view " + v, brown, screen.getRGB(x, 296) & 0xffffff);
        }
    }

    private int stat(String field) {
        return ((Number) h.getStatic(LEVEL, field)).intValue();
    }

    private Object object(int id) {
        // Slots are indexed by object id; a slot becomes null once its object is unregistered,
        // which later tests check.
        return ((Object[]) h.getStatic("com.obvilio.game.ActorManager", "activeObjects"))[id];
    }

    /**
     * Runs right until stop holds, past dialogs; with jump set, jumps the walker (object 2) when
     * it comes close. Long presses while far from x, short ones near it.
     */
    private void runUntil(int x, boolean jump, BooleanSupplier stop) {
        // At most 80 rounds; a stop that never holds ends in the assertion below.
        for (int i = 0; i < 80 && !stop.getAsBoolean(); i++) {
            Object walker = object(2);
            // Walker's distance to the right of the player in pixels; 999 once it is gone, so no
            // jump is ever triggered.
            int ahead = walker == null ? 999 : ((Integer) Host.get(walker, "posX") >> 10) - px("posX");
            // State 24 is a dialog, and fire closes it.
            if (state() == 24) {
                h.press(Host.FIRE);
            } else if (jump && ahead > 0 && ahead < 70) {
                // Key '3' is the held jump to the right; the extra run lets the jump finish before
                // the next round.
                h.hold('3', 150);
                h.run(300);
            } else {
                // Short 300 ms holds while the walker is between -20 and 200 pixels ahead or the
                // target is within 120 pixels, else 1000 ms: at x 100 aiming for 500 with no
                // walker, 400 is not below 120, so the hold is 1000 ms.
                h.hold(Host.RIGHT, ahead > -20 && ahead < 200 || x - px("posX") < 120 ? 300 : 1000);
            }
        }
        assertTrue(stop.getAsBoolean());
    }

    private void runTo(int x) {
        runUntil(x, true, () -> px("posX") >= x);
    }

    /** From x 200 a held jump right until landed on the ledge, or until done holds (null: landed); again from
     *  there where a loaded machine cut the hold short. */
    private boolean jumpOntoTheLedge(BooleanSupplier done) {
        // The default landed check needs a y above 250 (the ledge top is 240), phase -1, state 5
        // and the player on the ground.
        BooleanSupplier onLedge = done != null ? done : () -> px("posY") < 250 && stat("phase") == -1 && state() == 5
                && (Boolean) Host.get(player(), "onGround");
        for (int i = 0; i < 3 && !onLedge.getAsBoolean(); i++) {
            // Backs off left to x 205 or less so runTo(200) starts each retry from the same spot.
            for (int k = 0; k < 10 && px("posX") > 205; k++) {
                h.hold(Host.LEFT, 150);
            }
            runTo(200);
            h.hold('3', 300);
            h.waitFor(onLedge, 4000);
        }
        return onLedge.getAsBoolean();
    }

    /** Walks into the walker until a life is lost. */
    private void walkIntoWalker() {
        int lives = stat("lives");
        // With jump off, the player runs into the walker instead of over it.
        runUntil(500, false, () -> stat("lives") < lives);
        assertEquals(lives - 1, stat("lives"));
    }

    @Test
    public void coinScoresAndDialogOpens() {
        toPlay();
        int score = stat("score");
        for (int i = 0; i < 20 && px("posX") < 125; i++) {
            h.hold(Host.RIGHT, 300);
        }
        // The coin adds at least 1000 points, and the coin count then reads 30.
        assertTrue("coin taken", h.waitFor(() -> stat("score") >= score + 1000, 2000));
        assertEquals(30, stat("coins"));
        h.hold(Host.RIGHT, 1500);
        reach(24, 3000);
        h.press(Host.FIRE);
        reach(5, 2000);
    }

    @Test
    public void walkerIsStompedFromAbove() {
        toPlay();
        BooleanSupplier near = () -> object(2) != null && ((Integer) Host.get(object(2), "posX") >> 10) - px("posX") < 60;
        runUntil(500, false, near);
        int score = stat("score");
        // Gets within 22 pixels so the upward jump comes down onto the walker.
        assertTrue(h.waitFor(() -> ((Integer) Host.get(object(2), "posX") >> 10) - px("posX") < 22, 5000));
        h.hold(Host.UP, 300);
        assertTrue(h.waitFor(() -> stat("score") > score, 3000));
        // Walker.touchPlayer adds exactly 100 for a stomp and unregisters it, which empties slot
        // 2.
        assertEquals(score + 100, stat("score"));
        assertEquals(null, object(2));
    }

    @Test
    public void deathsCostLivesThenAskToContinue() {
        toPlay();
        assertEquals(2, stat("lives"));
        walkIntoWalker();
        // After the first lost life, play resumes within 20 pixels of x 358.
        assertTrue("restarted at the checkpoint", h.waitFor(() -> stat("phase") == -1 && Math.abs(px("posX") - 358) < 20, 5000));
        walkIntoWalker();
        // Lives start at 2; after the second loss state 8 asks to continue, and accepting with the
        // left soft key restarts with 3 lives.
        reach(8, 5000);
        h.press(Host.LSK);
        reach(5, 3000);
        assertEquals(3, stat("lives"));
    }

    @Test
    public void spikesBelowTheBlockHurtAJump() {
        toPlay();
        // Stands at x 716 under the block, so the jump up meets the spikes.
        runTo(716);
        h.run(1000);
        int lives = stat("lives");
        h.hold(Host.UP, 300);
        assertTrue(h.waitFor(() -> stat("lives") == lives - 1, 2000));
    }

    /** A new game writes the gold store; the map's second node is shut until level 0's goal opens it. */
    @Test
    public void goalSavesAndLeadsToTheNextLevel() {
        toMap();
        // The gold record store that RecordBuffer opens must already hold data once a new game has
        // begun.
        assertEquals(false, Host.call(h.callStatic("com.obvilio.util.RecordBuffer", "open", "SUPERMARIO_GOLD1.0", 127), "isEmpty"));
        h.press(Host.RIGHT);
        h.run(500);
        // The second node is shut, so pressing right leaves the player at x 40.
        assertEquals(40, px("posX"));
        enter(0);
        runTo(640);
        Object player = Host.get(flow, "playerData");
        // By x 640, record 1 of playerData already holds the current score.
        assertEquals(stat("score"), Host.call(player, "readInt", 1, 4));
        // Phase 13 is reached at the goal; then in state 4, records 1 and 2 of levelData read 1.
        runUntil(1100, true, () -> stat("phase") == 13);
        reach(4, 8000);
        Object levels = Host.get(flow, "levelData");
        assertEquals(1, Host.call(levels, "readInt", 1, 1));
        assertEquals(1, Host.call(levels, "readInt", 2, 1));
        reach(5, 10000);
        assertEquals(20, Host.get(flow, "currentLevel"));
        assertEquals(40, px("posX"));
        h.press(Host.RIGHT);
        assertTrue("on the second node", h.waitFor(() -> px("posX") == 120, 5000));
        enter(8);
        for (int i = 0; i < 3 && px("posX") < 1000; i++) {
            // Moves the player to x 1000 by writing the fixed-point field, retried up to 3 times
            // until the read position shows it.
            Host.set(player(), "posX", 1000 << 10);
            h.run(200);
        }
        runUntil(1100, false, () -> stat("phase") == 13);
        reach(9, 10000);
    }

    @Test
    public void infoPanelTouchAndTimer() {
        toPlay();
        // Opening and closing the info panel (state 19) takes time off timeLeft.
        long time = (Long) h.getStatic(LEVEL, "timeLeft");
        h.press(Host.RSK);
        reach(19, 2000);
        h.press(Host.RSK);
        reach(5, 2000);
        assertTrue(time > (Long) h.getStatic(LEVEL, "timeLeft"));
        Object canvas = Host.get(h.midlet(), "canvas");
        int ground = px("posY");
        // A touch at screen point 100, 299 acts as a jump while it is held.
        Host.call(canvas, "pointerPressed", 100, 299);
        assertTrue("touch id 3 jumps", h.waitFor(() -> px("posY") < ground - 10, 2000));
        Host.call(canvas, "pointerReleased", 100, 299);
        int lives = stat("lives");
        // Setting timeLeft to 1000 lets the timer run out quickly, which costs one life.
        h.setStatic(LEVEL, "timeLeft", 1000L);
        assertTrue("time up costs a life", h.waitFor(() -> stat("lives") == lives - 1, 3000));
    }

    @Test
    public void itemsChangeFormAndFireShoots() {
        toPlay();
        // The done check ends the ledge attempts as soon as the form changes, which on the ledge
        // turns type to 1.
        jumpOntoTheLedge(() -> (Integer) Host.get(player(), "type") != 0);
        assertEquals("on the ledge, bigger", 1, Host.get(player(), "type"));
        assertTrue("the new form flashes", (Integer) Host.get(player(), "blinkTimer") > 0);
        reach(5, 3000);
        runUntil(340, false, () -> (Integer) Host.get(player(), "type") == 2);
        assertTrue("entry move done", h.waitFor(() -> stat("phase") == -1, 5000));
        // Type 11 is the thrown shot; fire is pressed up to 5 times until one exists.
        BooleanSupplier shot = () -> Host.call(Host.get(flow, "scene"), "findObjectByType", 11) != null;
        for (int i = 0; i < 5 && !shot.getAsBoolean(); i++) {
            h.press(Host.FIRE);
        }
        assertTrue(shot.getAsBoolean());
        // With power-up 35 held, '*' drops it: powerUp reads -1 and an object of type 35 appears
        // within 8 pixels of the player's x.
        runUntil(400, false, () -> stat("powerUp") == 35);
        h.press('*');
        assertEquals(-1, stat("powerUp"));
        Object dropped = Host.call(Host.get(flow, "scene"), "findObjectByType", 35);
        assertEquals(px("posX"), (Integer) Host.get(dropped, "posX") >> 10, 8);
    }

    @Test
    public void victoryHighAboveTheLedge() {
        toPlay();
        assertTrue("on the ledge", jumpOntoTheLedge(null));
        // From the ledge at x 270, a long jump reaches state 9, and the left soft key then returns
        // to the main menu.
        runUntil(270, false, () -> px("posX") >= 270);
        h.hold(Host.UP, 600);
        reach(9, 3000);
        h.press(Host.LSK);
        reach(2, 2000);
    }

    @Test
    public void playerMoves() {
        toPlay();
        int ground = px("posY");
        // One-element array so the lambda can keep the highest point; y grows downward, so the
        // peak is the minimum posY.
        int[] peak = {ground};
        BooleanSupplier landed = () -> {
            peak[0] = Math.min(peak[0], px("posY"));
            return px("posY") == ground && (Boolean) Host.get(player(), "onGround");
        };
        h.hold(Host.UP, 80);
        h.waitFor(landed, 3000);
        int tap = ground - peak[0];
        peak[0] = ground;
        h.hold(Host.UP, 700);
        assertTrue(h.waitFor(landed, 3000));
        // A held jump must rise at least 15 pixels higher than a tap.
        assertTrue("tap " + tap + ", held " + (ground - peak[0]), ground - peak[0] > tap + 15);
        // '9' starts an automatic run right, and '1' jumps left.
        h.press('9');
        int x = px("posX");
        h.run(1000);
        assertTrue("auto-run right", px("posX") > x + 20);
        h.hold('1', 200);
        assertTrue("jump left", h.waitFor(() -> px("posY") < ground - 20 && (Integer) Host.get(player(), "speedX") < 0, 1500));
        assertTrue(h.waitFor(landed, 3000));
        Object canvas = Host.get(h.midlet(), "canvas");
        // Canvas key events are sent directly so RIGHT stays down through h.run; pressing '8'
        // while moving must end in state 3 with speedX 0.
        Host.call(canvas, "keyPressed", (int) Host.RIGHT);
        h.run(1000);
        Host.call(canvas, "keyReleased", (int) Host.RIGHT);
        Host.call(canvas, "keyPressed", (int) '8');
        assertTrue("brake to a crouch", h.waitFor(() -> (Integer) Host.get(player(), "stateBits") == 3
                && (Integer) Host.get(player(), "speedX") == 0, 1500));
        Host.call(canvas, "keyReleased", (int) '8');
    }

    @Test
    public void blockCarriesThePlayer() {
        toPlay();
        runTo(810);
        // The player's rider field points to object 9, the moving block.
        BooleanSupplier riding = () -> Host.get(player(), "rider") == object(9);
        for (int i = 0; i < 4 && !riding.getAsBoolean(); i++) {
            for (int k = 0; k < 10 && px("posX") > 815; k++) {
                h.hold(Host.LEFT, 100);
            }
            h.hold(Host.UP, 700);
            h.waitFor(riding, 3000);
        }
        assertTrue("on the block", riding.getAsBoolean());
        int x = px("posX");
        // Carried means x changes while y stays at 230.
        assertTrue("carried", h.waitFor(() -> px("posX") != x && px("posY") == 230, 4000));
        h.hold(Host.UP, 300);
        assertTrue(h.waitFor(() -> Host.get(player(), "rider") == null, 1000));
    }

    /** A jump from the ground under the swinging bar (object 7, centre x 960) right of its centre catches it; it tips to the side stood on. */
    @Test
    public void barCatchesAndTipsUnderThePlayer() {
        toPlay();
        Object player = player();
        runUntil(960, true, () -> px("posX") >= 950 && object(7) != null);
        // The player's platform field refers to the bar's sprite, not to object 7 itself.
        Object bar = Host.get(object(7), "sprite");
        BooleanSupplier onBar = () -> Host.get(player, "platform") == bar;
        for (int i = 0; i < 3 && !onBar.getAsBoolean(); i++) {
            for (int k = 0; k < 10 && px("posX") < 970; k++) {
                h.hold(Host.RIGHT, 100);
            }
            for (int k = 0; k < 10 && px("posX") > 990; k++) {
                h.hold(Host.LEFT, 100);
            }
            h.hold(Host.UP, 400);
            h.waitFor(onBar, 3000);
        }
        assertTrue("on the bar", onBar.getAsBoolean());
        // Walks right until platformIndex reaches 15 or the player leaves the bar, at most 30
        // steps.
        for (int i = 0; i < 30 && onBar.getAsBoolean() && (Integer) Host.get(player, "platformIndex") < 15; i++) {
            h.hold(Host.RIGHT, 150);
        }
        // Sign of platformIndex while on the bar, 0 otherwise, so the tip waits also require the
        // player to still be on it.
        IntSupplier side = () -> onBar.getAsBoolean() ? Integer.signum((Integer) Host.get(player, "platformIndex")) : 0;
        // An angle of 62 or less counts as tipped right, and 118 or more as tipped left.
        assertTrue("tips right, down under the player", h.waitFor(() -> (Integer) Host.get(bar, "angle") <= 62 && side.getAsInt() > 0, 8000));
        for (int i = 0; i < 30 && (Integer) Host.get(player, "platformIndex") > -15; i++) {
            h.hold(Host.LEFT, 150);
        }
        assertTrue("tips left", h.waitFor(() -> (Integer) Host.get(bar, "angle") >= 118 && side.getAsInt() < 0, 8000));
        for (int i = 0; i < 5 && onBar.getAsBoolean(); i++) {
            h.hold(Host.UP, 300);
        }
        assertTrue("jumps off the bar", !onBar.getAsBoolean());
    }
}
