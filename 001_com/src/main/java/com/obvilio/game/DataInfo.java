/*
 * Stores an integer-to-integer table and writes it to a stream or reads it back. The stream format
 * is a flag byte (0 means empty or absent), a count byte, then one key byte and one value byte per
 * entry. Every number is cast to a byte, so keys, values and the count must stay within -128..127
 * to survive a round trip; a 200, for example, comes back as -56.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class DataInfo {
	private Hashtable _dataInfo = new Hashtable();

	public DataInfo() {
		if (_dataInfo == null)
			_dataInfo = new Hashtable();
	}

	protected void addDataInfo(int i, int j) {
		_dataInfo.put(new Integer(i), new Integer(j));
	}

	/**
	 * Returns the live table, so changes made by callers alter what gets saved.
	 */
	protected Hashtable getDataInfo() {
		return _dataInfo;
	}

	protected Object getDataInfo(int i) {
		return _dataInfo.get(new Integer(i));
	}

	/**
	 * A flag of 0 leaves the current contents untouched instead of clearing them. A read error is
	 * only printed and can leave the table partly filled.
	 */
	protected void load(InputStream inputstream) {
		DataInputStream input = new DataInputStream(inputstream);
		try {
			// leading flag byte: 0 means nothing was saved
			if (input.readByte() == 0)
				return;
			if (_dataInfo == null)
				_dataInfo = new Hashtable();
			else
				_dataInfo.clear();
			byte count = input.readByte();
			for (int i = 0; i < count; i++) {
				byte key = input.readByte();
				byte value = input.readByte();
				_dataInfo.put(new Integer(key), new Integer(value));
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	protected void save(OutputStream outputstream) {
		DataOutputStream output = new DataOutputStream(outputstream);
		try {
			if (_dataInfo == null) {
				output.writeByte(0);
				return;
			}
			output.writeByte(1);
			// A table holding more than 127 entries would write a count that wraps negative, and
			// load would then read no entries.
			output.writeByte((byte) _dataInfo.size());
			Enumeration enumeration = _dataInfo.keys();
			while (enumeration.hasMoreElements()) {
				Integer integer = (Integer) enumeration.nextElement();
				Integer integer1 = (Integer) _dataInfo.get(integer);
				byte key = (byte) integer.intValue();
				byte value = (byte) integer1.intValue();
				output.writeByte(key);
				output.writeByte(value);
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	protected void reset() {
		if (_dataInfo != null)
			_dataInfo.clear();
	}
}
