/*
 * Holds at most one ScriptRunner in a lazily created singleton. startScript creates a runner only
 * when none is active and reports whether it did. resetScript or clearScript drop the runner so
 * that a new one can start. runStep and advanceScript do nothing while no runner exists.
 */
package com.obvilio.game;

import com.obvilio.script.ScriptBase;
import com.obvilio.script.ScriptReader;

public class ScriptHost {

	private ScriptRunner runner;
	private static ScriptHost instance;

	private ScriptHost() {
	}

	public static final ScriptHost getInstance() {
		if (instance == null) {
			instance = new ScriptHost();
		}
		return instance;
	}

	public final boolean startScript(ScriptReader args[], ScriptBase host) {
		if (runner == null) {
			runner = new ScriptRunner(args, host);
			return true;
		}
		return false;
	}

	public final void resetScript() {
		runner = null;
	}

	public final void clearScript() {
		runner = null;
	}

	public final void runStep(ScriptBase base) {
		if (runner != null) {
			runner.attachEngine(base);
		}
	}

	/**
	 * 脚本是否在执行中
	 * @return 是返回true，否则返回false
	 */
	public final boolean isRunning() {
		return runner != null;
	}

	public final void advanceScript() {
		if (runner != null) {
			runner.runScripts();
		}
	}

	public final void dispatchKey(int keyType) {
		runner.jumpTo(keyType);
	}

	public ScriptRunner getRunner() {
		return runner;
	}
}
