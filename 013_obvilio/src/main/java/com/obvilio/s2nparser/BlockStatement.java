/*
 * Groups child statements, kept in the order they are added, and runs all of them on every call.
 * The block reports success only when every child did.
 */
package com.obvilio.s2nparser;

import com.obvilio.game.ScriptRuntime;

import java.util.Vector;

public final class BlockStatement extends Statement {
	public Vector children;
	public final boolean execute(ScriptRuntime runtime) {
		int size = this.children.size();
		int count = 0;
		// Every child is executed; the block succeeds only if all of them succeed
		for (int i = 0; i < size; ++i) {
			Statement nested;
			if ((nested = (Statement) this.children.elementAt(i))
					.execute(runtime)) {
				++count;
			}
		}
		// count can never exceed size, so this holds only when every child returned true; an empty
		// block returns true.
		if (count >= size) {
			return true;
		}
		return false;
	}

	public BlockStatement(int caseid, String arg) {
		super.case_id = caseid;
		super.arg = arg;
		this.children = new Vector(10);
	}

	public final void addChild(Statement statement) {
		this.children.addElement(statement);
	}
}
