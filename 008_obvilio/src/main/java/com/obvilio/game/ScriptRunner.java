/*
 * Runs an ordered array of ScriptExecutors as one sequence: each runScripts call steps the
 * executor at current and returns while it is unfinished, advancing only when it finishes. jumpTo
 * moves the shared cursor and re-arms scripts from the target on. After the last one finishes, all
 * executors are disposed and the script host is reset.
 */
package com.obvilio.game;

import com.obvilio.script.ScriptBase;
import com.obvilio.script.ScriptExecutor;
import com.obvilio.script.ScriptReader;

/**
 * Runs a sequence of script executors one after another.
 */
class ScriptRunner {

    ScriptExecutor[] scripts;

    int current = 0;
    int previous;
    boolean jumping = false;

    public int getCurrent() {
        return current;
    }

    public ScriptRunner( ScriptReader[] scriptData, ScriptBase indexmap ) {
        this.scripts = new ScriptExecutor[scriptData.length];

        for ( int i = 0; i < scripts.length; ++i ) {
           scripts[i] = new ScriptExecutor( scriptData[i], indexmap);
           scripts[i].setFinished( false);
        }
    }

    public final void attachEngine( ScriptBase indexmap ) {
        for ( int i = 0; i < scripts.length; ++i ) {
            if(scripts[i] != null) {
               scripts[i].setContext( indexmap);
            }
        }
    }

    private final void finish() {
        int length = scripts.length;

        for ( int i = 0; i < length; ++i ) {
           scripts[i].dispose();
           scripts[i] = null;
        }

        scripts = null;
        ScriptHost.getInstance().resetScript();
    }

    public final void jumpTo( int scriptIndex ) {
        jumping = true;
        previous = current;
        // One below the target because runScripts increments current after the jumping script
        // finishes: jumpTo(1) called while script 3 runs gives current 0 and previous 3, and the
        // increment lands on 1.
        current = scriptIndex - 1;

        ScriptExecutor[] executors = scripts;
        for ( int i = scriptIndex, length = executors.length; i < length; ++i ) {
           if(  executors[i].isFinished() ) {
              executors[i].setFinished( false );
           }
        }
    }

    public final void runScripts() {
        try {
            while ( current < scripts.length ) {
                ScriptExecutor executor = scripts[current];
                executor.step();

                if (!executor.isFinished()) {
                    return;
                } else if( jumping ) {
                    // The script that jumped is marked unfinished again so a later pass runs it
                    // afresh.
                    scripts[previous].setFinished( false );
                    jumping = false;
                }

                ++current;
            }

            finish();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
}
