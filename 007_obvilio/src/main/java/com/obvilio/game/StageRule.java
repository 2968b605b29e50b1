/*
 * Rule read from a resource stream that tests the three party ids held by SaveData and carries a
 * target byte and a list of script commands.
 */
package com.obvilio.game;

import com.obvilio.script.ScriptCommand;
import com.obvilio.util.ResourceLoader;
import java.io.InputStream;

public class StageRule {
	private boolean[][] flags = new boolean[3][3];
	private byte[][] values = new byte[3][3];
	private byte op;
	private byte target;
	private ScriptCommand[] actions;

	public final byte getTarget() {
		return target;
	}

	/**
	 * Passes when every enabled test holds, so a rule with no flags set passes; with flags[1][0]
	 * set and values[1][0] = 5, party slot 1 needs an id above 5.
	 */
	public final boolean check() {
		int[] members = SaveData.getInstance().getPartyIds();
		for (int i = 0; i < 3; i++) {
			int sute = members[i];
			for (int j = 0; j < 3; j++) {
				if (flags[i][j]) {
					if (!compare(sute, values[i][j], j)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * i picks the test: 0 greater, 1 equal, 2 less than the rule value; any other value fails.
	 */
	private final boolean compare(int sute, int values, int i) {
		switch (i) {
		case 0:
			return sute > values;
		case 1:
			return sute == values;
		case 2:
			return sute < values;
		default:
			return false;
		}
	}

	public final ScriptCommand[] getActions() {
		return actions;
	}

	/**
	 * Nine flags are read in slot-major order, each followed by a value byte only when set; then
	 * come op, target, a command count and the commands. Any exception, including a negative
	 * count, yields null.
	 */
	public static StageRule read( InputStream stream) {
		StageRule valid = new StageRule();
		boolean[][] flags = valid.flags;
		byte[][] params = valid.values;
		try {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; ++j) {
					flags[i][j] = ResourceLoader.readBoolean(stream);
					if (flags[i][j]) {
						params[i][j] = ResourceLoader.readByte(stream);
					}
				}
			}
			valid.op = ResourceLoader.readByte(stream);
			valid.target = ResourceLoader.readByte(stream);
			byte length = ResourceLoader.readByte(stream);
			valid.actions = new ScriptCommand[length];
			for (int i = 0; i < length; i++) {
				valid.actions[i] = ScriptCommand.read(stream);
			}
			return valid;
		} catch (Exception e) {
		}
		return null;

	}

	private StageRule() {
	}

}
