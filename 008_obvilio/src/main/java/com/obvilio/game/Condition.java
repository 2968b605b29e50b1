/*
 * Holds a 3x3 grid of optional comparisons loaded from a stream, plus a mode byte and a list of
 * scripts. Row i tests one left-hand value (extras[i] in checkAll) and column j compares it
 * against the stored byte. Column 0 tests greater-than, 1 equality and 2 less-than. A cell is
 * checked only when its flag is set, and every enabled cell must pass.
 */
package com.obvilio.game;

import com.obvilio.script.ScriptReader;
import com.obvilio.util.ResourceUtil;
import java.io.InputStream;

public class Condition {

	private boolean[][] flags = new boolean[3][3];

	private byte[][] values = new byte[3][3];

	private byte type;

	private byte mode;

	private ScriptReader[] actions;

	public final byte getMode() {
		return mode;
	}

	/**
	 * The three extras come from GameProgress; a condition with no flags set returns true.
	 */
	public final boolean checkAll() {
		int[] extras = GameProgress.getInstance().getExtras();

		for (int i = 0; i < 3; i++) {
			int left = extras[i];
			boolean[] rowFlags = flags[i];
			byte[] rowValues = values[i];
			for (int j = 0; j < 3; j++) {
				if (rowFlags[j] && !compare(left, rowValues[j], j)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Example: left 10, stored 8 in column 0, scale 150 gives 10 > 12, which is false, so the
	 * check fails.
	 */
	public final boolean checkScaled(int left, int scale) {
		int val;
		for (int i = 0; i < 3; i++) {
			val = left;
			boolean[] rowFlags = flags[i];
			byte[] rowValues = values[i];
			for (int j = 0; j < 3; j++) {
				// The value is scaled by scale percent: scale 150 gives 1.5 * value, truncated.
				// The same left is used for every row.
				if (rowFlags[j] && !compare(val, scale * rowValues[j] / 100, j)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * The column index picks the operator; any index other than 0, 1 or 2 fails.
	 */
	private final boolean compare(int left, int right, int row) {
		switch (row) {
			case 0:
				return left > right;
			case 1:
				return left == right;
			case 2:
				return left < right;
			default:
				return false;
		}
	}

	public final ScriptReader[] getActions() {
		return actions;
	}

	/**
	 * For each of the nine cells in row order, a boolean is read and then one value byte only when
	 * it is true. Type, mode, an action count and that many scripts follow. Any exception, a
	 * negative count included, yields null rather than a partly filled object.
	 */
	public static Condition read(InputStream is) {
		Condition condition = new Condition();

		boolean[][] flags = condition.flags;
		byte[][] values = condition.values;

		try {
			boolean[] rowFlags;
			byte[] rowValues;
			for (int i = 0; i < 3; i++) {
				rowFlags = flags[i];
				rowValues = values[i];
				for (int j = 0; j < 3; j++) {
					rowFlags[j] = ResourceUtil.readBoolean(is);
					if (rowFlags[j]) {
						rowValues[j] = ResourceUtil.readByte(is);
					}
				}
			}

			condition.type = ResourceUtil.readByte(is);
			condition.mode = ResourceUtil.readByte(is);

			byte len = ResourceUtil.readByte(is);
			ScriptReader[] actions = condition.actions = new ScriptReader[len];
			for (int i = 0; i < len; i++) {
				actions[i] = ScriptReader.fromStream(is);
			}
		} catch (Exception e) {
			return null;
		}

		return condition;
	}

	private Condition() {
	}

}
