package obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import testkit.Host;

/** 002_obvilio from its MIDlet-1 start, played through its keys on the plainest data. */
public class GameTest {
    static final String GS = "com.obvilio.game.GameScreen", GC = "com.obvilio.game.GameController";
    Host h;
    Object canvas, game;

    @After
    public void close() {
        if (h != null) h.close();
    }

    int state() { return (Integer) Host.get(game, "state"); }
    int mode() { return (Integer) h.getStatic(GS, "mode"); }
    Object scene() { return h.getStatic(GS, "instance"); }
    Object walker() { return Host.get(scene(), "focus"); }
    int px() { return (Integer) Host.get(walker(), "posX") >> 10; }
    int py() { return (Integer) Host.get(walker(), "posY") >> 10; }
    int energy() { return (Integer) Host.get(scene(), "energy"); }
    int stage() { return (Integer) h.getStatic(GC, "stage"); }
    int slots() { return (Integer) h.getStatic(GC, "saveSlots"); }
    boolean solved(int clue) { return ((boolean[]) h.getStatic("com.obvilio.game.PuzzleCatalog", "solved"))[clue]; }
    byte saved(int at) { return ((byte[]) Host.get(Host.get(game, "saveStore"), "data"))[at]; }

    void await(BooleanSupplier cond, int ms) { assertTrue(h.waitFor(cond, ms)); }

    void keys(int... codes) {
        for (int code : codes) h.press(code);
    }

    /** Left soft key pauses; the fourth item of the pause menu goes to the main menu. */
    void pauseToMainMenu() {
        keys(Host.LSK, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        await(() -> state() == 2, 5000);
    }

    /** Logos, then the sound question answered with the given soft key, loading, intro, menu. */
    void startToMenu(int soundKey) {
        h = Host.start("ExtendTorpedoMidlet", 208, 208);
        canvas = Host.get(h.midlet(), "canvas");
        game = Host.get(canvas, "game");
        await(() -> h.current() == canvas, 5000);
        await(() -> state() == 14, 30000);
        h.press(soundKey);
        await(() -> state() != 14, 5000);
        assertEquals(soundKey == Host.RSK, h.getStatic(GC, "soundMuted"));
        await(() -> state() == 22 && (Integer) Host.get(game, "introPhase") == 12, 90000);
        h.press(Host.FIRE);
        await(() -> state() == 2, 5000);
    }

    /** New game from the menu: the story crawl, skipped with 5, then stage 0. */
    void newGameFromStory() {
        await(() -> state() == 24 && (Integer) Host.get(game, "scrollPhase") == 2, 5000);
        h.press(Host.FIRE);
        await(() -> state() == 5, 20000);
        await(() -> stage() == 0, 5000);
        await(() -> energy() == 100, 5000);
        assertEquals(0, slots());
    }

    void walk(int key, int ms, BooleanSupplier until) {
        for (int i = 0; i < 80 && !until.getAsBoolean(); i++) h.hold(key, ms);
        assertTrue(until.getAsBoolean());
    }

    /** Once the page is typed out, 5 goes on. */
    void next() {
        await(() -> (Integer) Host.get(scene(), "hoverLine") >= 0, 5000);
        h.press(Host.FIRE);
    }

    /** On the question, once both buttons have slid in, 3 rebuts and opens the evidence carousel. */
    void rebut() {
        await(() -> (Integer) Host.get(scene(), "slideStep") == 1 && (Boolean) Host.get(scene(), "slideDone"), 5000);
        h.press('3');
        await(() -> (Integer) Host.get(scene(), "subState") == 4 && (Integer) Host.get(scene(), "slotState") == 1, 3000);
    }

    /** From the start of stage 0, up to the NPC, facing it: its line shows; 5 opens its testimony. */
    void talkToNpc() {
        walk(Host.RIGHT, 400, () -> px() >= 240);
        walk(Host.UP, 150, () -> (Boolean) Host.get(scene(), "tipShown"));
        h.press(Host.FIRE);
        await(() -> mode() == 2, 5000);
        next();
        assertTrue(solved(0));
        rebut();
    }

    @Test
    public void startSoundQuestionAndMenuScreens() {
        startToMenu(Host.RSK);
        keys(Host.DOWN, Host.FIRE);
        await(() -> state() == 19, 5000);                                   // load: no save yet
        h.press(Host.FIRE);
        await(() -> state() == 19, 5000);
        h.press(Host.RSK);
        await(() -> state() == 2, 5000);
        keys(Host.DOWN, Host.FIRE);
        await(() -> state() == 23, 5000);                                   // volume: 大 中 小 关闭
        keys(Host.DOWN, Host.FIRE);
        assertEquals(50, h.getStatic("com.obvilio.util.MidiPlayer", "volume"));
        assertEquals(false, h.getStatic(GC, "soundMuted"));
        await(() -> state() == 2, 5000);
        keys(Host.DOWN, Host.FIRE);
        await(() -> state() == 10, 5000);                                   // help scrolls down
        h.press(Host.DOWN);
        assertTrue((Integer) Host.get(game, "creditsOffset") < 0);
        keys(Host.RSK, Host.DOWN, Host.FIRE);
        await(() -> state() == 11, 5000);                                   // about
        keys(Host.RSK, Host.DOWN, Host.FIRE);
        await(() -> state() == 20, 5000);                                   // exit, confirmed
        h.press(Host.FIRE);
        assertNotSame(canvas, h.current());
        Object store = h.callStatic("javax.microedition.rms.RecordStore", "openRecordStore", "TRUTH2.9", false);
        assertEquals(4, Host.call(store, "getNumRecords"));          // saved on the way out
    }

    @Test
    public void playThroughEveryMapScriptToTheEnding() {
        startToMenu(Host.LSK);
        h.press(Host.FIRE);
        newGameFromStory();
        walk(Host.UP, 150, () -> mode() == 1);                       // facing label
        assertEquals("\u4e00\u5e45\u753b", Host.get(scene(), "dialogText"));
        await(() -> mode() == 0, 3000);
        walk(Host.RIGHT, 150, () -> px() >= 124);
        walk(Host.DOWN, 150, () -> mode() == 2);                     // puzzle script: a clue
        await(() -> solved(1), 3000);
        next();
        next();                                                      // a hidden page: its answer list
        await(() -> (Integer) Host.get(scene(), "subState") == 3, 3000);
        keys(Host.DOWN, Host.UP);
        h.press(Host.FIRE);                                          // row 0 is right
        await(() -> energy() == 110, 5000);
        next();
        await(() -> mode() == 0, 5000);
        walk(Host.DOWN, 400, () -> py() >= 150);
        talkToNpc();
        h.press(Host.LEFT);                                          // an empty slot: wrong
        await(() -> (Integer) Host.get(scene(), "slotState") == 1, 3000);
        h.press(Host.FIRE);
        await(() -> energy() == 100, 5000);
        next();
        rebut();                                                     // back on the question: laid out anew
        h.press(Host.FIRE);                                          // the clue in the middle is right
        await(() -> energy() == 110, 5000);
        next();
        await(() -> mode() == 3, 3000);                              // autosave, then the task hint
        assertEquals(1, slots());
        assertEquals(1, saved(4));
        h.press('#');
        await(() -> mode() == 6, 5000);
        await(() -> (Integer) Host.get(scene(), "popupStep") == 2
                && (Integer) Host.get(scene(), "slideStep") == 1 && (Boolean) Host.get(scene(), "slideDone"), 5000);
        h.press('5');                                                // auto-walk to the door
        await(() -> (Integer) Host.get(walker(), "walkState") == 10, 5000);
        await(() -> (Integer) Host.get(walker(), "walkState") == 0, 15000);
        assertEquals(280, px());
        assertEquals(184, py());
        h.press('*');                                                // clue carousel
        await(() -> mode() == 5, 5000);
        h.press('*');
        await(() -> mode() == 0, 5000);
        h.press('#');                                                // task hint
        await(() -> mode() == 3, 5000);
        h.press('#');
        await(() -> mode() == 0, 5000);
        walk(Host.RIGHT, 400, () -> state() != 5);                   // the gate lets progress 1 through
        await(() -> state() == 5, 20000);
        await(() -> stage() == 1, 5000);
        assertEquals(64, px());
        h.press(Host.LSK);                                           // pause: volume, help, back
        await(() -> state() == 3, 5000);
        keys(Host.DOWN, Host.FIRE);
        await(() -> state() == 23, 5000);
        h.press(Host.RSK);
        await(() -> state() == 3, 5000);
        keys(Host.DOWN, Host.FIRE);
        await(() -> state() == 10, 5000);
        keys(Host.RSK, Host.UP, Host.UP, Host.FIRE);
        await(() -> state() == 5, 5000);
        walk(Host.LEFT, 400, () -> state() != 5);                    // warp back to stage 0
        await(() -> state() == 5, 20000);
        await(() -> stage() == 0, 5000);
        assertEquals(256, px());
        walk(Host.RIGHT, 400, () -> state() != 5);
        await(() -> state() == 5, 20000);
        walk(Host.UP, 400, () -> py() <= 100);
        walk(Host.RIGHT, 400, () -> px() >= 152);
        walk(Host.UP, 400, () -> state() != 5);                      // progress warp: progress 1 stays in stage 1
        await(() -> state() == 5, 20000);
        await(() -> stage() == 1, 5000);
        assertEquals(144, py());
        walk(Host.DOWN, 150, () -> mode() == 2);                     // the ending
        next();
        await(() -> state() == 21, 5000);
        h.press(Host.RSK);
        await(() -> state() == 2, 5000);
        keys(Host.UP, Host.UP, Host.UP, Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.FIRE);
        await(() -> state() == 23, 5000);                            // volume from the main menu
        h.press(Host.RSK);                                           // returns there, not to the old pause
        await(() -> state() == 2, 5000);
    }

    @Test
    public void saveLoadOverwriteAndGameOver() {
        startToMenu(Host.LSK);
        h.press(Host.FIRE);
        newGameFromStory();
        talkToNpc();
        h.press(Host.FIRE);                                          // the clue in the middle is right
        await(() -> energy() == 110, 5000);
        next();
        await(() -> mode() == 3, 3000);
        int x = px(), y = py();
        pauseToMainMenu();
        keys(Host.DOWN, Host.FIRE);
        await(() -> state() == 19, 5000);
        h.press(Host.FIRE);                                          // load the save
        await(() -> state() == 5, 20000);
        await(() -> stage() == 0, 5000);
        assertEquals(1, slots());
        await(() -> energy() == 110, 5000);
        assertTrue(solved(0));
        assertEquals(x / 16 * 16, px());
        assertEquals(y / 16 * 16, py());
        pauseToMainMenu();
        keys(Host.UP, Host.FIRE);
        await(() -> state() == 15, 5000);                                   // overwrite the save?
        h.press(Host.FIRE);
        newGameFromStory();
        assertFalse(solved(0));
        walk(Host.RIGHT, 400, () -> mode() == 2);                    // the gate below progress 1: locked
        next();
        await(() -> mode() == 0, 5000);
        int atGate = px();
        await(() -> px() < atGate && (Integer) Host.get(walker(), "walkState") == 0, 5000);
        await(() -> stage() == 0, 5000);                             // it stepped back, no warp
        walk(Host.LEFT, 150, () -> px() <= 248);
        talkToNpc();
        Host.set(scene(), "energy", 0);
        h.press(Host.LEFT);
        await(() -> (Integer) Host.get(scene(), "slotState") == 1, 3000);
        h.press(Host.FIRE);
        await(() -> state() == 8, 5000);                                    // energy below 0: game over
        h.press(Host.RSK);
        await(() -> state() == 2, 5000);
    }
}
