package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps a single record in the store "swordmanRPG". Every method opens it with create set to true,
 * so the store exists after any call. Failures are swallowed silently; save returns false on one.
 */
public class RecordStorage {

	public RecordStorage() {

	}

	public int getRecordCount() {
		RecordStore rms = null;
		int num = 0;
		try {
			rms = RecordStore.openRecordStore("swordmanRPG", true);
			num = rms.getNumRecords();
			rms.closeRecordStore();
			rms = null;
		} catch (Exception ex) {

		}
		return num;
	}

	/**
	 * save binary file; false when nothing was written
	 */
	public final boolean save(byte[] bs) {
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("swordmanRPG", true);
			RecordEnumeration re = rms.enumerateRecords(null, null, false);
			// Overwrites the first enumerated record or adds one, so the store holds a single
			// save.
			if (re.hasNextElement()) {
				rms.setRecord(re.nextRecordId(), bs, 0, bs.length);
			} else {
				rms.addRecord(bs, 0, bs.length);
			}
			re.destroy();
			re = null;
			rms.closeRecordStore();
			rms = null;
			bs = null;
		} catch (Exception ex) {
			if (rms != null) {
				try {
					rms.closeRecordStore();
				} catch (Exception e) {
				}
			}
			return false;
		}
		return true;
	}

	public final void deleteStore() {
		try {
			RecordStore.deleteRecordStore("swordmanRPG");
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns null when the store is empty or on any error.
	 */
	public byte[] load() {
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("swordmanRPG", true);
			RecordEnumeration re = rms.enumerateRecords(null, null, false);
			byte[] buffer = null;
			if (re.hasNextElement()) {
				buffer = re.nextRecord();
			}
			re.destroy();
			re = null;
			rms.closeRecordStore();
			rms = null;
			return buffer;
		} catch (Exception ex) {
		}
		return null;
	}

}
