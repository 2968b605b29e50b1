package com.obvilio.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The save: a record store of a fixed number of records. Each record holds numbered ints and,
 * apart from them, numbered flags; they are kept in memory and written by flush.
 */
public final class SaveStore {

	private RecordStore store;
	private int[][] ints;
	private boolean[][] flags;

	private SaveStore() {
	}

	/** Opens or creates the store with records 1..count; an unreadable record reads as empty. */
	public static SaveStore open(String name, int count) {
		SaveStore save = new SaveStore();
		save.ints = new int[count + 1][0];
		save.flags = new boolean[count + 1][0];
		try {
			save.store = RecordStore.openRecordStore(name, true);
			while (save.store.getNumRecords() < count) {
				save.store.addRecord(null, 0, 0);
			}
			for (int rec = 1; rec <= count; rec++) {
				try {
					byte[] data = save.store.getRecord(rec);
					if (data != null && data.length > 0) {
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
						save.ints[rec] = new int[in.readInt()];
						for (int i = 0; i < save.ints[rec].length; i++) {
							save.ints[rec][i] = in.readInt();
						}
						save.flags[rec] = new boolean[in.readInt()];
						for (int i = 0; i < save.flags[rec].length; i++) {
							save.flags[rec][i] = in.readBoolean();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					save.ints[rec] = new int[0];
					save.flags[rec] = new boolean[0];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return save;
	}

	public int readInt(int id, int rec) {
		return id < ints[rec].length ? ints[rec][id] : 0;
	}

	public void writeInt(int id, int rec, int value) {
		if (id >= ints[rec].length) {
			int[] grown = new int[id + 1];
			System.arraycopy(ints[rec], 0, grown, 0, ints[rec].length);
			ints[rec] = grown;
		}
		ints[rec][id] = value;
	}

	public boolean readBool(int id, int rec) {
		return id < flags[rec].length && flags[rec][id];
	}

	/** value 1 sets the flag, 0 clears it. */
	public void writeBool(int id, int rec, int value) {
		if (id >= flags[rec].length) {
			boolean[] grown = new boolean[id + 1];
			System.arraycopy(flags[rec], 0, grown, 0, flags[rec].length);
			flags[rec] = grown;
		}
		flags[rec][id] = value != 0;
	}

	/** Forgets every value; flush writes the empty save. */
	public void clear() {
		for (int rec = 0; rec < ints.length; rec++) {
			ints[rec] = new int[0];
			flags[rec] = new boolean[0];
		}
	}

	public void flush() {
		try {
			for (int rec = 1; rec < ints.length; rec++) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(ints[rec].length);
				for (int i = 0; i < ints[rec].length; i++) {
					out.writeInt(ints[rec][i]);
				}
				out.writeInt(flags[rec].length);
				for (int i = 0; i < flags[rec].length; i++) {
					out.writeBoolean(flags[rec][i]);
				}
				byte[] data = bytes.toByteArray();
				store.setRecord(rec, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
