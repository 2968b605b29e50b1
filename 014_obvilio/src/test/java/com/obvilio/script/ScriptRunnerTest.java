/*
 * Runs a small byte script through the shared Controller against a stub base that logs each effect
 * as text. The test flips the stub's busy flag to show that a wait holds stepping until the base
 * is idle.
 */
package com.obvilio.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import com.obvilio.game.Controller;

/** Map and battle scripts: ops run in order, a wait holds while the base is busy. */
public class ScriptRunnerTest {
    /**
     * Only updateUnit, showMessage and endScript write to the log, and the other hooks do nothing.
     */
    static class Base extends ScriptBase {
        StringBuffer log = new StringBuffer();
        boolean busy;
        Base() { super(null); }
        public void updateUnit(int id, int x, int y) { log.append("unit" + id + "," + x + "," + y + ";"); }
        public void showMessage(String msg) { log.append("say " + msg + ";"); }
        public int getStep() { return 0; }
        public void executeScript(String a, String b, String c) { }
        public void sendMessage(int id, String msg, int color, int flags) { }
        public boolean isInteractive() { return true; }
        public boolean isBusy() { return busy; }
        public void endScript() { log.append("end;"); }
    }

    // header, say "hi", wait, unit 2 at (3, 4), end
    private static final byte[] SCRIPT = { 17, 0, 0, 1, 4, 0, 'h', 0, 'i', 0, 11, 3, 2, 0, 3, 0, 4, 0, 0 };

    @Test
    public void opsRunInOrderAndTheWaitHoldsWhileBusy() {
        Base base = new Base();
        // Starting busy makes the wait after the message hold.
        base.busy = true;
        ScriptReader reader = ScriptReader.read(new ByteArrayInputStream(SCRIPT));
        Controller controller = Controller.getInstance();
        controller.reset();
        // The first run is accepted. A second run while that one is active returns false.
        assertTrue(controller.run(new ScriptReader[] { reader }, base));
        assertFalse(controller.run(new ScriptReader[] { reader }, base));
        // One step runs only the say op.
        controller.step();
        assertEquals("say hi;", base.log.toString());
        // This step reaches the wait while busy, so nothing is logged and the script keeps
        // running.
        controller.step();
        assertTrue(controller.isRunning());
        base.busy = false;
        // Once idle, a single step runs both the unit op and the end op.
        controller.step();
        assertEquals("say hi;unit2,3,4;end;", base.log.toString());
        assertFalse(controller.isRunning());
    }
}
