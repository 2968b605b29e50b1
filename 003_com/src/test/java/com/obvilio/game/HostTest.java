package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;

import testkit.Host;

/** The game started as the host starts it, and the way to its start menu. */
public abstract class HostTest {
    Host h;
    Object canvas;

    @Before
    public void start() {
        h = Host.start("com.obvilio.engine.GameMIDlet", 240, 320);
        canvas = Host.get(h.midlet(), "canvas");
    }

    @After
    public void close() {
        h.close();
    }

    int state() {
        return (Integer) Host.get(canvas, "state");
    }

    Object menu() {
        return Host.get(canvas, "MenuScreenCanvas");
    }

    /** Logo and loading, no sound (RSK), the intro, '5': the start menu. */
    void toStartMenu() {
        assertTrue(h.waitFor(() -> state() == 58, 20000));
        h.press(Host.RSK);
        assertEquals(20, state());
        assertTrue(h.waitFor(() -> (Integer) Host.get(menu(), "introTicks") == 45, 10000));
        h.press(Host.FIRE);
        assertEquals(true, Host.get(menu(), "introDone"));
    }
}
