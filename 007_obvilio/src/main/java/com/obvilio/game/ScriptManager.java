/*
 * Keeps one shared script queue, and at most one queue runs at a time. start makes a ScriptQueue
 * for a command list and host; feed and runStep pass work to it while it exists, and clear or stop
 * drop it. isRunning reports whether a queue is held.
 */
package com.obvilio.game;

import com.obvilio.script.ScriptCommand;
import com.obvilio.script.ScriptHost;

public class ScriptManager {

    private static ScriptManager instance;
    private ScriptQueue player;

    private ScriptManager() {
    }

    public static final ScriptManager getInstance() {
        if (instance == null) {
            instance = new ScriptManager();
        }
        return instance;
    }

    /**
     * Returns false and changes nothing while another queue is still held.
     */
    public final boolean start(ScriptCommand[] scripts, ScriptHost runner) {
        if (player != null) {
            return false;
        }
        player = new ScriptQueue(scripts, runner);
        return true;
    }

    public final void clear() {
        player = null;
    }

    public final void stop() {
        player = null;
    }

    public final void feed(ScriptHost engine) {
        if (player != null) {
            player.runScripts(engine);
        }
    }

    public final boolean isRunning() {
        return player != null;
    }

    public final void runStep() {
        if (player != null) {
            player.advance();
        }
    }

    /**
     * Needs a running queue; with none, this throws.
     */
    public final void seek(int index) {
        player.seekTo(index);
    }



}
