package com.obvilio.game;

import com.obvilio.script.ScriptReader;

/**
 * A stage script of a battle: it runs when the picked enemy in the given slot has the given id.
 */
public class Stage {
    private ScriptReader[] scripts;
    private int slot;
    private int unitId;

    public Stage(ScriptReader[] scripts, int slot, int unitId) {
        this.scripts = scripts;
        this.slot = slot;
        this.unitId = unitId;
    }

    public boolean matches(int slot, int unitId) {
        return this.slot == slot && this.unitId == unitId;
    }

    public ScriptReader[] getScripts() {
        return scripts;
    }
}
