/*
 * Integer-to-integer map in a Hashtable that can be written to and read back from a byte stream.
 * The format is a flag byte (0 for no table), a count byte, then a key byte and a value byte per
 * entry, so keys, values and the count only survive a round trip within signed byte range.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class IntPairTable {

	private Hashtable values = new Hashtable();

	public IntPairTable() {
		if (this.values == null) {
			this.values = new Hashtable();
		}
	}

	protected void putValue(int index, int value) {
		this.values.put(new Integer(index), new Integer(value));
	}

	protected Object getValue(int index) {
		return this.values.get(new Integer(index));
	}

	protected void readFrom(InputStream inputStream) {
		DataInputStream d = new DataInputStream(inputStream);
		try {
			// A 0 flag leaves the current contents as they are; otherwise they are replaced. An
			// exception is printed and keeps the entries read before it.
			if (d.readByte() == 0) {
				return;
			}
			if (this.values == null) {
				this.values = new Hashtable();
			} else {
				this.values.clear();
			}
			byte size = d.readByte();
			for (int i = 0; i < size; i++) {
				byte index = d.readByte();
				byte value = d.readByte();
				this.values.put(new Integer(index), new Integer(value));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void writeTo(OutputStream outputStream) {
		DataOutputStream d = new DataOutputStream(outputStream);
		try {
			if (this.values == null) {
				d.writeByte(0);
				return;
			}
			d.writeByte(1);
			d.writeByte(this.values.size());
			Enumeration it = this.values.keys();
			while (it.hasMoreElements()) {
				Integer key = (Integer) it.nextElement();
				Integer v = (Integer) this.values.get(key);
				byte index = key.byteValue();
				byte value = v.byteValue();
				d.writeByte(index);
				d.writeByte(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
