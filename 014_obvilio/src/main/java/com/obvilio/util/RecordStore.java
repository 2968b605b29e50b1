package com.obvilio.util;

/**
 * The save slots over RMS: one record store a slot, holding one record.
 */
public final class RecordStore {
    private static final String NAME = "obvilio014_";

    public void write(byte[] data, int slot) throws javax.microedition.rms.RecordStoreException {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore(NAME + slot, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            close(rs);
        }
    }

    /** The slot's bytes, or an empty array when the slot holds nothing. */
    public byte[] read(int slot) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore(NAME + slot, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return new byte[0];
        } finally {
            close(rs);
        }
    }

    private static void close(javax.microedition.rms.RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** How many slots hold a save. */
    public int getRecordCount() {
        int count = 0;
        for (int slot = 0; slot < 2; ++slot) {
            if (getRecordSize(slot) > 0) {
                ++count;
            }
        }
        return count;
    }

    public int getRecordSize(int slot) {
        return read(slot).length;
    }
}
