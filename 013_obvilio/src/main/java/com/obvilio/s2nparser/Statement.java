/*
 * Base for script statements: case_id selects the behaviour, arg holds "%#%"-separated arguments,
 * and isSatisfied and reset default to false and no action.
 */
package com.obvilio.s2nparser;

import com.obvilio.game.ScriptRuntime;

public abstract class Statement {
	protected int case_id;
	protected String arg;

	public boolean isSatisfied(ScriptRuntime runtime) {
		return false;
	}

	public abstract boolean execute(ScriptRuntime sr);

	public void reset() {
	}

	// Returns the k-th argument; arguments are separated by "%#%"
	public final String getArg(int k) {
		int i = 0;
		int j;
		// Example: for "a%#%b", getArg(0) gives "a", getArg(1) gives "b", and getArg(5) also gives
		// "b".
		while ((j = this.arg.indexOf("%#%", i)) >= 0) {
			if (--k < 0)break;
			i = j + "%#%".length();
		}
		if (j < 0) {
			return this.arg.substring(i, this.arg.length());
		}
		return this.arg.substring(i, j);
	}
}
