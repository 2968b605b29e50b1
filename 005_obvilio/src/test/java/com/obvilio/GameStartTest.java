/*
 * Walks from the splash to the main menu through the shared base, presses keys through the host,
 * and reads the canvas fields to check each menu page, the volume setting, the exit and the prompt
 * before a saved game is overwritten.
 */
package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Host;

/** The start: splash, loading, volume, "press 5", intro, main menu, and the menu's pages. */
public class GameStartTest extends GameTestBase {
    @Test
    public void startReachesMainMenu() {
        // Passing true keeps the logo timing, so this test waits through the full splash instead
        // of ending each logo on the next frame.
        toMenu(true);
        assertEquals(0, Host.get(canvas, "mainMenuIndex"));
    }

    @Test
    public void loadWithoutSaveSaysNoRecord() {
        toMenu();
        open(4);
        assertTrue(h.waitFor(() -> screen() == 17, 2000));
        assertTrue(h.waitFor(() -> screen() == 2, 5000));
    }

    @Test
    public void settingsChangeVolumeAndReturn() {
        toMenu();
        open(8);
        assertEquals(14, screen());
        int volume = (Integer) Host.get(canvas, "volume");
        h.press(Host.LEFT);
        // LEFT lowers the volume by 20 and stops at 0, so a volume of 10 becomes 0.
        assertEquals(Math.max(0, volume - 20), Host.get(canvas, "volume"));
        h.press(Host.LSK);
        assertEquals(2, screen());
    }

    @Test
    public void helpAndAboutPagesReturnOnRightSoftKey() {
        toMenu();
        open(12);
        assertEquals(10, screen());
        assertEquals("help\r\n", Host.get(canvas, "loadedText"));
        h.press(Host.RSK);
        assertEquals(2, screen());
        open(16);
        assertEquals(11, screen());
        h.press(Host.RSK);
        assertEquals(2, screen());
    }

    @Test
    public void rightSoftKeyOnMenuExits() {
        toMenu();
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> h.current() == null, 3000));
    }

    @Test
    public void newGameAsksBeforeOverwritingASave() {
        toMenu();
        Object save = Host.get(canvas, "saveStore");
        // Writing and saving a value makes the menu find a record, which brings up the overwrite
        // prompt at screen 20.
        Host.call(save, "writeValue", 0, 4, 1);
        Host.call(save, "save");
        open(0);
        assertEquals(20, screen());
        // DOWN then '5' declines and returns to the menu; the next '5' reopens item 0, and '5'
        // without DOWN starts the game at screen 16.
        h.press(Host.DOWN);
        h.press('5');
        assertEquals(2, screen());
        h.press('5');
        assertEquals(20, screen());
        h.press('5');
        assertEquals(16, screen());
    }
}
