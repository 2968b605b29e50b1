package com.obvilio.game;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import testkit.Host;

/** The start runs the licence check of GameCanvas; without a licence file the MIDlet ends. */
public class StartTest {
    @Test
    public void startEndsAtTheLicenceCheckWithoutALicence() {
        assertNull("no licence file ships", GameCanvas.class.getResource("/_bb"));
        try {
            Host.start("com.obvilio.engine.GameMIDlet", 176, 208).close();
            fail("the MIDlet went past the licence check");
        } catch (IllegalStateException e) {
            // notifyDestroyed: the host has no current MIDlet
        }
    }
}
