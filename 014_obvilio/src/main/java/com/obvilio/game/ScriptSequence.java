/*
 * Runs a list of script runners one at a time: each run call steps the current runner and moves on
 * only once it finishes. After the last runner, every runner is released and the Controller is
 * told that the sequence ended.
 */
package com.obvilio.game;

import com.obvilio.script.ScriptBase;
import com.obvilio.script.ScriptReader;
import com.obvilio.script.ScriptRunner;

class ScriptSequence {
	ScriptRunner[] scripts;
	int index = 0;
	int previousIndex;
	boolean jumping = false;

	public int getIndex() {
		return index;
	}

	public ScriptSequence(ScriptReader[] readers, ScriptBase script) {
		scripts = new ScriptRunner[readers.length];
		for (int i = 0; i < scripts.length; i++) {
			scripts[i] = new ScriptRunner(readers[i], script);
			scripts[i].setFinished(false);
		}
	}

	public final void bindEngine(ScriptBase engine) {
		for (int i = 0; i < scripts.length; i++) {
			if (scripts[i] != null) {
				scripts[i].bind(engine);
			}
		}
	}

	private final void finish() {
		ScriptRunner[] sc = scripts;
		for (int i = 0, len = sc.length; i < len; i++) {
			sc[i].release();
			sc[i] = null;
		}
		scripts = null;
		Controller.getInstance().onSequenceEnd();
	}

	public final void jumpTo(int tag) {
		jumping = true;
		previousIndex = index;
		// Set one short of tag because run adds one when the current runner finishes: from runner
		// 2, jumpTo(5) makes runner 5 next once runner 2 finishes, and marks runner 2 unfinished
		// so it can play again.
		index = tag - 1;
		ScriptRunner[] sc = scripts;
		// Runners from tag onward are reset so the jumped-to part replays in full.
		for (int i = tag, len = sc.length; i < len; i++) {
			if (sc[i].isFinished()) {
				sc[i].setFinished(false);
			}
		}
	}

	public final void run() {
		try {
			while (index < scripts.length) {
				ScriptRunner sc = scripts[index];
				sc.step();
				// current script still running: continue on the next call
				if (!sc.isFinished()) {
					return;
				}
				if (jumping) {
					scripts[previousIndex].setFinished(false);
					jumping = false;
				}
				index++;
			}
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
