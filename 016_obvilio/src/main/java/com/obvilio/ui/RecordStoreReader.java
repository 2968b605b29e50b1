package com.obvilio.ui;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Reads the first record stored in one of three fixed RMS slots:
 * "HappyFarm", "Legend1", "Legend2".
 */
public final class RecordStoreReader {

    /** Number of records in the given slot, or 0 on failure. */
    public final int getRecordCount(int slot) {
        // Slots outside 0..2 leave name null.
        String name = null;

        switch (slot) {
            case 0: name = "HappyFarm"; break;
            case 1: name = "Legend1"; break;
            case 2: name = "Legend2"; break;
        }

        try {
            // createIfNecessary is true, so a missing store is created and its count is 0.
            RecordStore store = RecordStore.openRecordStore(name, true);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** First record bytes in the given slot, or null when missing or on failure. */
    public final byte[] readRecord(int slot) {
        String name = null;

        switch (slot) {
            case 0: name = "HappyFarm"; break;
            case 1: name = "Legend1"; break;
            case 2: name = "Legend2"; break;
            default: name = null; break;
        }

        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore(name, true);

            // With no comparator, enumeration order is unspecified; the "first" record is
            // whichever comes first.
            enumeration = store.enumerateRecords(null, null, false);

            byte[] data = null;
            if (enumeration.hasNextElement()) {
                data = enumeration.nextRecord();
            }

            enumeration.destroy();
            enumeration = null;
            store.closeRecordStore();
            store = null;
            return data;
        } catch (Exception e) {
            // Swallow; the caller treats null as a missing save.
            return null;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
