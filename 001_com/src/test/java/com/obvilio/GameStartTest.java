package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testkit.Host;

/** The start and the main menu: logos, sound question, intro, menu and the pages it opens. */
public class GameStartTest {
    static final String LOGIC = "com.obvilio.game.GameMainLogic";
    Host h;

    @Before
    public void start() {
        h = Host.start("com.obvilio.engine.GameMIDlet", 320, 240);
    }

    @After
    public void close() {
        h.close();
    }

    Object ui() {
        return h.getStatic(LOGIC, "_interface");
    }

    int uiState() {
        return (Integer) Host.get(ui(), "_state");
    }

    /** Logos and the global load, "enable sound?" (RSK: no), the intro skipped by RSK, the menu. */
    void toMenu() {
        assertTrue(h.waitFor(() -> uiState() == 14, 15000));
        h.press(Host.RSK);
        assertEquals(15, uiState());
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> uiState() == 2, 3000));
    }

    /** Moves the menu cursor down or up to item i (7 presses at most: a game that stops answering fails
     *  the assert below rather than hang the build) and confirms. */
    void open(int item) {
        for (int i = 0; i < 7 && (Integer) Host.get(ui(), "_menuItem") != item; i++) {
            h.press((Integer) Host.get(ui(), "_menuItem") < item ? Host.DOWN : Host.UP);
        }
        assertEquals(item, Host.get(ui(), "_menuItem"));
        h.press(Host.FIRE);
    }

    @Test
    public void startReachesMainMenu() {
        toMenu();
        assertEquals(0, Host.get(ui(), "_menuItem"));
        h.press(Host.UP); // the seven items wrap
        assertEquals(6, Host.get(ui(), "_menuItem"));
    }

    @Test
    public void helpAboutSoundAndLoadOpenFromTheMenu() {
        toMenu();
        open(4);
        assertEquals(10, uiState());
        h.press(Host.RIGHT); // next page of string.bin #0
        assertEquals(6, Host.get(ui(), "_next"));
        h.press(Host.RSK);
        assertEquals(2, uiState());
        open(5);
        assertEquals(11, uiState());
        h.press(Host.RSK);
        open(2);
        assertEquals(24, uiState());
        h.press(Host.LEFT); // sound was declined: the volume stays at 0
        assertEquals(0, Host.get(ui(), "_soundVolume"));
        h.press(Host.RIGHT);
        assertEquals(20, Host.get(ui(), "_soundVolume"));
        for (int i = 0; i < 3 && uiState() != 2; i++) { // the host's player for the new volume may take
            h.press(Host.RSK); // long in the frame, and a press and its release then meet in one frame
            h.waitFor(() -> uiState() == 2, 3000);
        }
        open(1);
        assertEquals(25, uiState()); // the load page, two empty slots
    }

    @Test
    public void exitAsksFirst() {
        toMenu();
        open(6);
        assertEquals(17, uiState());
        h.press(Host.RSK);
        assertEquals(2, uiState());
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> h.current() == null || !h.current().getClass().getName().startsWith("com.obvilio"), 2000));
    }

    @Test
    public void qqGameCentreOpensNothingWithoutItsUrl() {
        toMenu();
        open(3);
        assertEquals(202, uiState());
        h.press(Host.FIRE); // platformRequest(getAppProperty("QQGameUrl")): absent, nothing opens
        assertEquals(202, uiState());
        assertNull(Host.get(Host.get(h.getStatic(LOGIC, "_inst"), "_smsui"), "url"));
        h.press(Host.RSK);
        assertEquals(2, uiState());
    }
}
