/*
 * Holds one scenario event read from a stream: three conditions, each with optional greater, equal
 * and less checks against a byte value, plus a success flag, a priority and the scripts to run.
 * isSuccess tests every condition against the team's scenario values. isSuccessInBattle tests only
 * the second condition, against values scaled by monster level. Instances are built only through
 * produceScriptUnit.
 */
package com.obvilio.game;

import com.obvilio.script.Script;
import com.obvilio.util.StreamReader;

import java.io.InputStream;

public class ScriptUnit {
	// 判断标识
	// 判断条件数
	private static final int C_CONDITION_NUM = 3;
	// 判断种类数 >*=<
	private static final int C_CHECK_KIND_NUM = 3;
	// 判断种类-大于
	private static final int C_CHECK_KIND_GREATER = 0;

	// 判断种类-等于
	private static final int C_CHECK_KIND_EQUAL = 1;
	// 判断种类-小于
	private static final int C_CHECK_KIND_LESS = 2;

	// 判断种类
	private boolean[][] _checkFlag = new boolean[C_CHECK_KIND_NUM][C_CONDITION_NUM];

	// 判断值
	private byte[][] _checkValue = new byte[C_CHECK_KIND_NUM][C_CONDITION_NUM];

	// 成功标识
	private byte _successFlag;

	// 优先度
	private byte _prior;

	// 脚本
	private Script[] _script;

	public final byte getPrior() {
		return _prior;
	}

	public final byte getFlag() {
		return _successFlag;
	}

	public final boolean isSuccess() {
		// The scenario array must hold at least three values; entry i is tested against condition
		// i.
		int[] scenario = RoleTeamData.getInstance().getScenario();
		int cond;
		for (int i = 0; i < C_CONDITION_NUM; i++) {
			cond = scenario[i];
			for (int j = 0; j < C_CHECK_KIND_NUM; j++) {
				// Every set check must hold, while unset checks are skipped, so a unit with no
				// flags set always succeeds.
				if (_checkFlag[i][j] == false) {
					continue;
				}

				if (isSuccess(cond, _checkValue[i][j], j) == false) {
					return false;
				}
			}
		}

		return true;
	}

	public final boolean isSuccessInBattle(int cond, int monsLevel) {
		int i = 1;
		for (int j = 0; j < C_CHECK_KIND_NUM; j++) {
			if (_checkFlag[i][j] == false) {
				continue;
			}

			byte val = _checkValue[i][j];
			int monsLV = monsLevel / 10;
			// The threshold is monsLevel/10, truncated, times the stored byte; e.g. level 25 and
			// value 4 give 2*4 = 8, so a greater check passes for cond 9 or more.
			if (isSuccess(cond, monsLV * val, j) == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * cond is the left operand, so GREATER means cond > actual; an unknown kind returns false.
	 */
	private final boolean isSuccess(int cond, int actual, int kind) {
		switch (kind) {
		case C_CHECK_KIND_GREATER:
			if (cond > actual) {
				return true;
			} else {
				return false;
			}

		case C_CHECK_KIND_EQUAL:
			if (cond == actual) {
				return true;
			} else {
				return false;
			}

		case C_CHECK_KIND_LESS:
			if (cond < actual) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public final Script[] getScript() {
		return _script;
	}

	/**
	 * @param istream
	 * @return
	 */
	public static ScriptUnit produceScriptUnit(InputStream istream) {
		ScriptUnit scriptUnit = new ScriptUnit();
		boolean[][] checkFlag = scriptUnit._checkFlag;
		byte[][] checkValue = scriptUnit._checkValue;

		try {
			for (int i = 0; i < C_CONDITION_NUM; i++) {
				for (int j = 0; j < C_CHECK_KIND_NUM; j++) {
					checkFlag[i][j] = StreamReader.readBoolean(istream);
					// A value byte follows in the stream only after a true flag, so the stream
					// layout depends on the flags.
					if (checkFlag[i][j] == false) {
						continue;
					}

					checkValue[i][j] = StreamReader.readByte(istream);
				}
			}
			scriptUnit._successFlag = StreamReader.readByte(istream);
			scriptUnit._prior = StreamReader.readByte(istream);

			// The script count is a single byte.
			int scriptLen = StreamReader.readByte(istream);

			Script[] localScript = new Script[scriptLen];
			scriptUnit._script = localScript;
			for (int i = 0; i < scriptLen; i++) {
				localScript[i] = Script.readScript(istream);
			}
			return scriptUnit;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * construct
	 */
	private ScriptUnit() {

	}
}
