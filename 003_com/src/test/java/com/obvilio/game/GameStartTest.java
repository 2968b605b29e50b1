/*
 * Drives the game from its start to the start menu through HostTest.toStartMenu, then opens menu
 * items with open and checks the canvas state and menu fields after each key. open moves the
 * cursor on from wherever it already is, so each test's items follow one another in the order
 * pressed.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Host;

/** The start: logo, loading, sound question, intro, the start menu and its pages. */
public class GameStartTest extends HostTest {
    /** Moves the start menu's cursor right to item i and confirms. */
    void open(int item) {
        // The item must be one the cursor reaches by pressing right, or this loop never ends.
        while ((Integer) Host.get(menu(), "cursorIndex") != item) {
            h.press(Host.RIGHT);
        }
        h.press(Host.FIRE);
    }

    @Test
    public void startOffersTheStoryAndTheRecordMode() {
        toStartMenu();
        open(0);
        assertEquals(41, state());
        h.press(Host.RIGHT);
        // FIRE waits until animStep reaches 10, and the test fails if that takes over 5000 ms.
        assertTrue(h.waitFor(() -> (Integer) Host.get(menu(), "animStep") >= 10, 5000));
        h.press(Host.FIRE);
        assertEquals(47, state());
        assertEquals(true, Host.get(canvas, "hintEnabled"));
        assertEquals(false, Host.get(canvas, "storyMode"));
    }

    @Test
    public void settingsHelpAndAboutReturnToTheStartMenu() {
        toStartMenu();
        open(1);
        assertEquals(19, state());
        h.press(Host.LSK);
        assertEquals(20, state());
        assertEquals(true, Host.get(menu(), "soundOn"));
        open(3);
        assertEquals(25, state());
        assertTrue(((String) Host.get(menu(), "textBuffer")).startsWith("帮助\r\n5键"));
        h.press(Host.RSK);
        assertEquals(20, state());
        open(4);
        assertEquals(26, state());
        assertTrue(((String) Host.get(menu(), "textBuffer")).startsWith("关于\r\n版本"));
        h.press(Host.RSK);
        assertEquals(20, state());
    }

    @Test
    public void exitShowsTheMoreGamesPageThenEnds() {
        toStartMenu();
        open(5);
        assertEquals(67, state());
        h.press(Host.LSK);
        assertEquals(71, state());
        h.press(Host.RSK);
        // The game counts as ended once the host has no current display within 3000 ms.
        assertTrue(h.waitFor(() -> h.current() == null, 3000));
    }
}
