package com.obvilio.game;

import com.obvilio.script.ScriptCommand;
import com.obvilio.script.ScriptHost;

/**
 * Runs the scripts of one trigger one after another in the current host.
 */
class ScriptQueue {
    private ScriptCommand[] scripts;
    private ScriptHost host;
    private int current;

    ScriptQueue(ScriptCommand[] scripts, ScriptHost host) {
        this.scripts = scripts;
        this.host = host;
        for (int i = 0; i < scripts.length; i++) {
            scripts[i].reset();
        }
    }

    /**
     * Hands the queue on to another host, as a battle does when it starts inside a script.
     */
    final void runScripts(ScriptHost host) {
        this.host = host;
    }

    /**
     * Steps the running script; once the last has ended the manager drops the queue.
     */
    final void advance() {
        while (current < scripts.length) {
            if (!scripts[current].step(host)) {
                return;
            }
            current++;
        }
        ScriptManager.getInstance().clear();
    }

    /**
     * Goes on with the given script once the running command returns.
     */
    final void seekTo(int index) {
        for (int i = index; i < scripts.length; i++) {
            scripts[i].reset();
        }
        current = index - 1;
    }
}
