/*
 * Drives the game MIDlet inside a test host only through key presses, timed runs and direct
 * lifecycle calls, and checks the outcome by reading fields by reflection: the menu's screen
 * number, the scene's static state, the player's bounceCount counter and the unlocked-clue array.
 * The helpers chain: toMainMenu starts the host and sets the shared h and menu fields, toPlay
 * builds on it, and askPassenger needs a game already in play. Each test starts its own host,
 * which close shuts after the test, and then asserts screen numbers, scene states and saved values
 * along the player's path.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import testkit.Host;

/** The train detective adventure, played from its MIDlet as a player does. */
public class GameTest {
    /**
     * Fully qualified class names used to read static fields of the scene and the player character
     * through the host.
     */
    private static final String SCENE = "com.obvilio.game.GameScene";
    private static final String PLAYER = "com.obvilio.game.PlayerCharacter";
    private Host h;
    private Object menu;

    private int screen() {
        // The menu's screen number is what every reach call compares against.
        return (Integer) Host.get(menu, "screen");
    }

    private int sceneState() {
        return (Integer) h.getStatic(SCENE, "state");
    }

    private int trust() {
        // bounceCount is read as a counter here: 5 after the intro, 6 after a right clue, and the
        // tests check 0 before the failure screen.
        return (Integer) h.getStatic(PLAYER, "bounceCount");
    }

    private boolean clue(int i) {
        // Index i into the static unlocked array of the puzzle menu; clue(1) holds after the
        // intro.
        return ((boolean[]) h.getStatic("com.obvilio.game.PuzzleMenu", "unlocked"))[i];
    }

    private Object scene() {
        return h.getStatic(SCENE, "instance");
    }

    private void reach(int screen, int ms) {
        // Polls for up to ms milliseconds; on failure the message names the expected screen, the
        // current one and the menu's errorText.
        assertTrue("screen " + screen + ", at " + screen() + " " + Host.get(menu, "errorText"), h.waitFor(() -> screen() == screen, ms));
    }

    /** Presses the key until cond holds. */
    private void pressUntil(int key, BooleanSupplier cond) {
        // At most 12 presses, so a dialog that never reaches the condition fails the following
        // assert instead of looping forever.
        for (int i = 0; i < 12 && !cond.getAsBoolean(); i++) {
            h.press(key);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Start, sound question (left soft key: on), loading, poster intro, 5: main menu. */
    private void toMainMenu() {
        // 208 by 208 is the same area the drawing helpers clip to.
        h = Host.start("com.obvilio.engine.GameMIDlet", 208, 208);
        menu = Host.get(Host.get(h.midlet(), "canvas"), "menu");
        // Screen 14 is the sound question; the left soft key answers it with sound on, and screen
        // 22 follows.
        reach(14, 5000);
        h.press(Host.LSK);
        reach(22, 5000);
        // The finished flag is awaited before fire, with up to 15 seconds allowed for it.
        assertTrue(h.waitFor(() -> (Boolean) Host.get(menu, "finished"), 15000));
        h.press(Host.FIRE);
        reach(2, 3000);
    }

    /** Main menu row (0 new game .. 4 about), chosen with down and fire. */
    private void choose(int row) {
        h.run(800);
        // Steps down from the current row, wrapping after row 4; from row 3 to row 1 that is three
        // presses: 3, 4, 0, 1.
        for (int i = (Integer) Host.get(menu, "selected"); i != row; i = (i + 1) % 5) {
            h.press(Host.DOWN);
        }
        h.press(Host.FIRE);
    }

    /** New game: intro pages, caption, the intro scene (a clue is found), the task hint, play. */
    private void toPlay() {
        toMainMenu();
        choose(0);
        reach(18, 3000);
        // Fire pages through until screen 4 or 5 shows; only 5, reached afterwards, is play.
        pressUntil(Host.FIRE, () -> screen() == 4 || screen() == 5);
        reach(5, 5000);
        // State 9 is the task hint shown after the intro scene; '*' closes it and state 1 is play.
        pressUntil(Host.FIRE, () -> sceneState() == 9);
        h.press('*');
        assertTrue(h.waitFor(() -> sceneState() == 1, 3000));
    }

    /** From play: walk up to the passenger and talk, pick the first option, reach the clue panel. */
    private void toInterrogation() {
        toPlay();
        askPassenger();
    }

    private void askPassenger() {
        // Holding up for 1200 ms walks the player to the passenger; state 6 is checked right after
        // the fire press, with no wait.
        h.hold(Host.UP, 1200);
        h.press(Host.FIRE);
        assertEquals(6, sceneState());
        // At stage 3 the options are shown; the later fire picks the first one and leads to stage
        // 4.
        pressUntil(Host.FIRE, () -> (Integer) Host.get(scene(), "stage") == 3);
        h.run(500);
        pressUntil(Host.FIRE, () -> (Integer) Host.get(scene(), "stage") == 4);
        // The clue panel counts as open once buttonLeft is set, whether on the scene instance or
        // as a static field.
        assertTrue(h.waitFor(() -> Host.get(scene(), "buttonLeft" ) != null
                || h.getStatic(SCENE, "buttonLeft") != null, 5000));
    }

    @After
    public void close() {
        // h is still null if Host.start threw.
        if (h != null) {
            h.close();
        }
    }

    @Test
    public void startReachesMainMenu() {
        toMainMenu();
        // The save store is already open once the main menu shows.
        assertTrue(Host.get(menu, "saveStore") != null);
    }

    @Test
    public void soundOptionsSetTheVolume() {
        toMainMenu();
        // Row 2 opens sound options (screen 23); down and fire pick the second entry, which sets
        // the volume to 50.
        choose(2);
        reach(23, 3000);
        h.run(800);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        reach(2, 3000);
        assertEquals(50, Host.get(h.getStatic("com.obvilio.game.MenuScreen", "sound"), "volume"));
    }

    @Test
    public void helpAndAboutScrollAndReturn() {
        toMainMenu();
        choose(3);
        reach(10, 3000);
        // Holding down for 600 ms scrolls help, which makes scrollOffset negative; the right soft
        // key returns to the main menu.
        h.hold(Host.DOWN, 600);
        assertTrue((Integer) Host.get(menu, "scrollOffset") < 0);
        h.press(Host.RSK);
        reach(2, 3000);
        choose(4);
        reach(11, 3000);
        h.press(Host.RSK);
        reach(2, 3000);
    }

    @Test
    public void loadWithoutProgressSaysSo() {
        toMainMenu();
        choose(1);
        reach(19, 3000);
        // With no progress saved the load screen shows level 0.
        assertEquals(0, Host.get(menu, "level"));
        h.run(800);
        h.press(Host.RSK);
        reach(2, 3000);
    }

    @Test
    public void quitAsksFirst() {
        toMainMenu();
        h.run(800);
        // The right soft key on the main menu asks first (screen 20); choosing the second answer
        // stays on the main menu.
        h.press(Host.RSK);
        reach(20, 3000);
        h.run(800);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        reach(2, 3000);
    }

    @Test
    public void newGameIntroFindsAClueAndSaves() {
        toPlay();
        assertTrue(clue(1));
        assertEquals(0, h.getStatic(SCENE, "stageIndex"));
        Object save = Host.get(menu, "saveStore");
        // readInt takes the id first, then the record: int 3 of record 1 must hold 5.
        assertEquals(5, Host.call(save, "readInt", 3, 1));
    }

    @Test
    public void walkingMovesThePlayer() {
        toPlay();
        // getFocus returns the player object; moving up lowers posY.
        Object player = Host.call(scene(), "getFocus");
        int x = (Integer) Host.get(player, "posX");
        h.hold(Host.LEFT, 600);
        assertTrue((Integer) Host.get(player, "posX") < x);
        int y = (Integer) Host.get(player, "posY");
        h.hold(Host.UP, 600);
        assertTrue((Integer) Host.get(player, "posY") < y);
    }

    @Test
    public void notebookAndTaskHint() {
        toPlay();
        // '#' opens the notebook (state 7) and closes it again; right moves its cursor.
        h.press('#');
        assertEquals(7, sceneState());
        assertTrue(h.waitFor(() -> h.getStatic(SCENE, "buttonLeft") != null, 5000));
        Object notebook = h.getStatic(SCENE, "messageBox");
        int cursor = (Integer) Host.get(notebook, "cursor");
        h.press(Host.RIGHT);
        assertTrue(cursor != (Integer) Host.get(notebook, "cursor"));
        h.run(1000);
        h.press('#');
        assertEquals(1, sceneState());
        // Fire on a clue in the notebook plays "not this" and leaves trust alone.
        h.press('#');
        assertTrue(h.waitFor(() -> h.getStatic(SCENE, "buttonLeft") != null, 5000));
        // Fire on the first notebook clue must leave the counter at 5.
        h.press(Host.FIRE);
        assertEquals(5, trust());
        pressUntil(Host.FIRE, () -> sceneState() == 1);
        h.press('*');
        assertEquals(9, sceneState());
    }

    @Test
    public void rightClueRaisesTrustThenBranchesAndEnds() {
        toInterrogation();
        rightClueToTheEnding();
    }

    private void rightClueToTheEnding() {
        // Right selects the second clue; fire on it raises the counter from 5 to 6.
        h.press(Host.RIGHT);
        h.run(800);
        h.press(Host.FIRE);
        assertEquals(6, trust());
        pressUntil(Host.FIRE, () -> chapterKind() == 0);
        h.run(500);
        // After the chapter of kind 0 starts, '9' leads to cell 16 here; fire then runs on until
        // cell 12, and '7' leads on to the ending screen 21.
        h.press('9');
        h.run(300);
        assertEquals(16, Host.get(scene(), "stageCell"));
        pressUntil(Host.FIRE, () -> (Integer) Host.get(scene(), "stageCell") == 12);
        h.run(500);
        h.press('7');
        pressUntil(Host.FIRE, () -> screen() == 21);
    }

    @Test
    public void leavingFindsClue15ThenTheBranchShowsItsFoundSide() {
        toPlay();
        h.hold(Host.UP, 1200);
        h.press(Host.FIRE);
        pressUntil(Host.FIRE, () -> (Integer) Host.get(scene(), "stage") == 3);
        h.run(500);
        // Down picks the second option at stage 3, which unlocks clue 15; holding down for 800 ms
        // then moves away before the passenger is approached again.
        h.press(Host.DOWN);
        pressUntil(Host.FIRE, () -> clue(15));
        pressUntil(Host.FIRE, () -> sceneState() == 1);
        h.hold(Host.DOWN, 800);
        askPassenger();
        h.press(Host.RIGHT);
        h.run(800);
        pressUntil(Host.FIRE, () -> chapterKind() == 0);
        h.run(500);
        h.press('9');
        h.run(300);
        // With clue 15 found, the same '9' press leads to cell 15 instead of the 16 of
        // rightClueToTheEnding.
        assertEquals(15, Host.get(scene(), "stageCell"));
    }

    /** The intro pages, the task hint and the notebook cut long text before the character that overflows. */
    @Test
    public void longTextWrapsWithinItsWidth() {
        toPlay();
        Object font = h.callStatic("javax.microedition.lcdui.Font", "getDefaultFont");
        // The widths the text is wrapped to: 185 for the menu and the scene, 140 for the notebook.
        Object[][] wrappers = {{menu, 185}, {scene(), 185}, {h.getStatic(SCENE, "messageBox"), 140}};
        StringBuilder text = new StringBuilder();
        // The text grows by one wide character per round for 60 rounds; each line must fit the
        // width, and the joined lines must equal the text, so nothing is dropped or repeated.
        for (int n = 0; n < 60; n++) {
            text.append("\u7ebf");
            for (Object[] w : wrappers) {
                String[] lines = (String[]) Host.call(w[0], "wrapText", text.toString(), font, w[1]);
                StringBuilder joined = new StringBuilder();
                for (String line : lines) {
                    assertTrue(line, (Integer) Host.call(font, "stringWidth", line) <= (Integer) w[1]);
                    joined.append(line);
                }
                assertEquals(text.toString(), joined.toString());
            }
        }
    }

    private int chapterKind() {
        Object chapter = h.getStatic(SCENE, "chapter");
        return (Integer) Host.get(chapter, "kind");
    }

    @Test
    public void wrongClueLowersTrustAndZeroFails() {
        toInterrogation();
        // With the counter set to 1, a single fire on the first, wrong clue brings it to 0 and
        // shows screen 8; the right soft key returns to the main menu.
        h.setStatic(PLAYER, "bounceCount", 1);
        h.press(Host.FIRE);
        assertEquals(0, trust());
        reach(8, 3000);
        h.press(Host.RSK);
        reach(2, 3000);
    }

    @Test
    public void chapterIsSavedAndLoaded() {
        toPlay();
        // Walking right and then down ends the first area; play resumes with level 1, and int 1 of
        // record 1 holds 1.
        h.hold(Host.RIGHT, 1200);
        h.hold(Host.DOWN, 800);
        reach(5, 8000);
        assertEquals(1, Host.get(menu, "level"));
        assertEquals(1, Host.call(Host.get(menu, "saveStore"), "readInt", 1, 1));
        assertTrue(h.waitFor(() -> sceneState() == 6, 2000));
        pressUntil(Host.FIRE, () -> sceneState() == 1);
        pause();
        reach(3, 2000);
        h.run(800);
        // Three downs and fire on the pause menu lead back to the main menu; loading there resumes
        // level 1.
        for (int i = 0; i < 3; i++) {
            h.press(Host.DOWN);
        }
        h.press(Host.FIRE);
        reach(2, 3000);
        choose(1);
        reach(19, 3000);
        h.run(800);
        h.press(Host.FIRE);
        reach(5, 8000);
        assertEquals(1, Host.get(menu, "level"));
        pause();
        reach(3, 2000);
        h.run(800);
        h.press(Host.UP);
        h.press(Host.FIRE);
        reach(2, 3000);
        choose(0);
        // With a chapter saved, a new game opens screen 15, not the 18 seen in toPlay.
        reach(15, 3000);
    }

    /** The host pauses the MIDlet when its window is minimised. */
    private void pause() {
        // Calls the MIDlet's pauseApp directly; the game answers with the pause menu, screen 3.
        Host.call(h.midlet(), "pauseApp");
    }

    @Test
    public void pauseMenuReturnsToPlay() {
        toPlay();
        pause();
        reach(3, 2000);
        h.run(800);
        // Two downs and fire open help from the pause menu (screen 10), and the right soft key
        // returns to pause, not to the main menu.
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        reach(10, 3000);
        // The title help shows is kept in pendingTitle and must equal this string.
        assertEquals("\u5e2e      \u52a9", Host.get(menu, "pendingTitle"));
        h.press(Host.RSK);
        reach(3, 3000);
        h.run(800);
        h.press(Host.UP);
        h.press(Host.UP);
        h.press(Host.FIRE);
        reach(5, 3000);
        // After the resumed game ends, help opened from the main menu returns there.
        askPassenger();
        rightClueToTheEnding();
        // After the ending, help opened from the main menu returns to the main menu rather than to
        // the pause menu.
        pressUntil(Host.RSK, () -> screen() == 2);
        choose(3);
        reach(10, 3000);
        h.press(Host.RSK);
        reach(2, 3000);
    }
}
