/*
 * Lazily created singleton that holds at most one running ScenarioExec and forwards exec, jump and
 * executor changes to it. addScript accepts a new sequence only while none is running. The
 * sequence calls finishExec when it ends, which frees the slot.
 */
package com.obvilio.game;

import com.obvilio.script.Executor;
import com.obvilio.script.Script;

/**
 * Scenario Driver
 */
public class ScriptDriver {
	private static ScriptDriver _inst = null;

	private ScenarioExec scriptExec;

	private ScriptDriver() {

	}

        public static final ScriptDriver getInstance() {
		if (_inst == null) {
			_inst = new ScriptDriver();
		}

		return _inst;
	}

	/**
	 * 向ScenarioDriver增加一个脚本, 并执行
	 *
	 * @param scripts
	 * @param executor
	 *            执行器
	 * @return 是否添加成功
	 */
	public final boolean addScript(Script[] scripts, Executor executor) {
		// When a sequence is already running, it is left untouched and the new scripts are
		// discarded.
		if (scriptExec == null) {
			scriptExec = new ScenarioExec(scripts, executor);
			return true;
		} else {
			return false;
		}
	}

	public final void finishExec() {
		// ScenarioExec calls this after all its parsers end; isExecuting then reports false.
		scriptExec = null;
	}

	public final void dispose() {
		scriptExec = null;
	}

	/**
	 * 修改脚本执行器
	 *
	 * @param executor
	 */
	public final void changeExecutor(Executor executor) {
		if (scriptExec != null)
			scriptExec.changeExecutor(executor);
	}

	public final boolean isExecuting() {
            return scriptExec != null;
	}

	/**
	 * 剧本推进
	 */
	public final void exec() {
		if (scriptExec != null) {
			scriptExec.execEvent();
		}
	}

	public final void jump(int index){
		scriptExec.jump(index);
	}

	public ScenarioExec getScenarioExec(){
		return scriptExec;
	}
}
