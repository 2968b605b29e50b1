package com.obvilio.game;

import com.obvilio.script.GameScriptAdapter;
import com.obvilio.script.ScriptBase;
import com.obvilio.script.ScriptReader;

/**
 * Runs one ScriptSequence at a time for the map and the battle. getScript and getCurrent give the
 * controller itself: the scripts running (commands), the index of the one running (getPosition)
 * and the type it was loaded or dispatched with (getType).
 */
public class Controller {
    private static Controller instance;
    public ScriptReader[] commands = new ScriptReader[0];
    private ScriptSequence sequence;
    private ScriptBase runner;
    private int type;

    public static Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    public static Controller getStatus() {
        return getInstance();
    }

    public boolean isBusy() {
        return isRunning();
    }

    public boolean isRunning() {
        return sequence != null;
    }

    /** Starts the scripts unless a sequence runs already; true when they were started. */
    public boolean run(ScriptReader[] scripts, ScriptBase base) {
        if (isRunning()) {
            return false;
        }
        start(scripts, base);
        return true;
    }

    public void start(ScriptReader[] scripts, ScriptBase base) {
        commands = scripts;
        runner = base;
        sequence = new ScriptSequence(scripts, base);
    }

    public void setRunner(GameScriptAdapter base) {
        runner = base;
        if (sequence != null) {
            sequence.bindEngine(base);
        }
    }

    public void step() {
        if (sequence != null) {
            sequence.run();
        }
    }

    public void update() {
        step();
    }

    public void load(int type) {
        this.type = type;
    }

    public void dispatch(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Controller getScript() {
        return this;
    }

    public Controller getCurrent() {
        return this;
    }

    public int getPosition() {
        return sequence == null ? commands.length : sequence.getIndex();
    }

    public void onSequenceEnd() {
        sequence = null;
    }

    public void reset() {
        sequence = null;
        commands = new ScriptReader[0];
        type = 0;
    }
}
