/*
 * Map from integer keys to IntPairTable values, saved to and loaded from a byte stream in a nested
 * format. After a flag byte and a count byte, each entry is a key byte followed by the whole block
 * its IntPairTable writes for itself, so both classes must keep the same layout for the stream to
 * line up.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ObjectTable {

	private Hashtable entries = new Hashtable();

	public ObjectTable() {
		if (this.entries == null) {
			this.entries = new Hashtable();
		}
	}

	protected void putEntry(int index, IntPairTable value) {
		this.entries.put(new Integer(index), value);
	}

	protected Object getEntry(int index) {
		return this.entries.get(new Integer(index));
	}

	protected void readFrom(InputStream inputStream) {
		DataInputStream d = new DataInputStream(inputStream);
		try {
			// A 0 flag leaves the current entries as they are; an exception is printed and keeps
			// the entries read before it.
			if (d.readByte() == 0) {
				return;
			}
			if (this.entries == null) {
				this.entries = new Hashtable();
			} else {
				this.entries.clear();
			}
			byte size = d.readByte();
			for (int i = 0; i < size; i++) {
				byte index = d.readByte();
				com.obvilio.game.IntPairTable table = new com.obvilio.game.IntPairTable();
				// The nested table reads from the same stream, so the next key byte follows
				// straight after its block.
				table.readFrom(d);
				this.entries.put(new Integer(index), table);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void writeTo(OutputStream outputStream) {
		DataOutputStream d = new DataOutputStream(outputStream);
		try {
			if (this.entries == null) {
				d.writeByte(0);
				return;
			}
			d.writeByte(1);
			d.writeByte(this.entries.size());
			Enumeration it = this.entries.keys();
			while (it.hasMoreElements()) {
				Integer key = (Integer) it.nextElement();
				IntPairTable table = (IntPairTable) this.entries.get(key);
				byte index = key.byteValue();
				d.writeByte(index);
				table.writeTo(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
