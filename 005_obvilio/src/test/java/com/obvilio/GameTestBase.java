package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;

import testkit.Host;

/** Starts the MIDlet as the host does and walks from the splash to the main menu. */
public abstract class GameTestBase {
    Host h;
    Object canvas;

    @Before
    public void start() {
        h = Host.start("com.obvilio.engine.GameMIDlet", 240, 320);
    }

    @After
    public void close() {
        h.close();
    }

    int screen() {
        return (Integer) Host.get(canvas, "screenState");
    }

    void toMenu() {
        toMenu(false);
    }

    /** Walks to the main menu; unless the logos keep their time, each logo ends on the next frame. */
    void toMenu(boolean logoTime) {
        assertTrue(h.waitFor(() -> h.current() != null, 5000));
        canvas = h.current();
        assertTrue(h.waitFor(() -> {
            if (!logoTime) Host.set(canvas, "splashStartTime", 0L);
            return screen() == 14;
        }, 20000));
        h.press(Host.LSK);
        assertEquals(18, screen());
        h.press('5');
        assertTrue(h.waitFor(() -> screen() == 2, 5000));
    }

    /** Moves the menu cursor right to item i (0, 4, .. 16) and confirms. */
    void open(int item) {
        while ((Integer) Host.get(canvas, "mainMenuIndex") != item) {
            h.press(Host.RIGHT);
        }
        h.press('5');
    }

}
