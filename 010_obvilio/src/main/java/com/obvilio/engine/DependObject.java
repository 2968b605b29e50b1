/*
 * Reads the header shared by resource files: three skipped ints, a short dependency count, then
 * for each dependency a UTF URL, an int type and an int version.
 */
package com.obvilio.engine;

import java.io.DataInputStream;
import java.io.IOException;

public class DependObject {
	protected String[] _dependUrls = null;
	protected int[] _dependTypes = null;
	protected int[] _dependVersions = null;

	protected void loadHeader(DataInputStream is) throws IOException {
		// 跳过头部的三个int字段
		is.readInt();
		is.readInt();
		is.readInt();
		short dependNum = is.readShort();
		// With a count of zero or less the three arrays stay null.
		if (dependNum > 0) {
			this._dependUrls = new String[dependNum];
			this._dependTypes = new int[dependNum];
			this._dependVersions = new int[dependNum];
			for (int i = 0; i < this._dependUrls.length; i++) {
				this._dependUrls[i] = is.readUTF();
				this._dependTypes[i] = is.readInt();
				this._dependVersions[i] = is.readInt();
			}
		}
	}
}
