/*
 * Keeps a fixed-size byte buffer in memory and mirrors it to the first record of a named RMS
 * record store. create allocates the buffer and loads it at once. Callers then read and write
 * integers at byte offsets, and save writes the whole buffer back. load and save share transfer,
 * which opens and closes the store on every call.
 */
package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveData {

    private byte[] data;
    private int size;
    private String recordName;

    private SaveData() {
    }

    /**
     * Loading happens here, so a new object already holds the stored bytes, or zeros when no
     * record exists or the store fails.
     */
    public static final SaveData create(String _recordName, int _size) {
        SaveData _data = new SaveData();

        _data.size = _size;
        _data.data = new byte[_size];
        _data.recordName = _recordName;
        _data.load();
        return _data;
    }

    public final void load() {
        transfer(0);
    }

    /** Returns false when nothing was written. */
    public final boolean save() {
        return transfer(1);
    }

    public final int readValue(int _offset, int _size) {
        return ResourceLoader.bytesToInt(data, _offset, _size);
    }

    /**
     * Writes the low _size bytes, least significant first; e.g. 0x1234 with size 2 puts 0x34 at
     * _offset and 0x12 at _offset + 1. Higher bytes of _value are dropped.
     */
    public final void writeValue(int _offset, int _size, int _value) {
        for (int i = 0; i < _size; i++) {
            data[_offset + i] = (byte) (_value & 0xff);
            _value >>>= 8;
        }
    }

    /**
     * Mode 0 loads, mode 1 saves, and mode 2 only zeroes the buffer in memory. The store is
     * created on first use. Returns false when the store fails.
     */
    private boolean transfer(int _mode) {
        RecordStore _rs = null;
        try { 
			RecordEnumeration _re;

			if (_mode == 2) clearData();

            _rs = RecordStore.openRecordStore(recordName, true);
            _re = _rs.enumerateRecords(null, null, false);

            // Only the first enumerated record is used, so each store holds a single save.
            if (_re.hasNextElement()) {
                int _recId;

                _recId = _re.nextRecordId();

                switch (_mode) {
                    case 0:
                        // The stored record's length can differ from size; missing bytes load as zeros.
                        byte[] _stored = _rs.getRecord(_recId);
                        clearData();
                        System.arraycopy(_stored, 0, data, 0, Math.min(_stored.length, size));
                        break;
                    case 1:
                        // Overwrites that record with the first size bytes of the buffer.
                        _rs.setRecord(_recId, data, 0, size);
                        break;
                }
            } else {
                switch (_mode) {
                    default:
                        break;
                    case 0:
                        clearData();
                        break;
                    case 1:
                        // The first save into an empty store creates the record.
                        _rs.addRecord(data, 0, size);
                        break;
                }
            }
            _re.destroy();
            _rs.closeRecordStore();
            // Nulling here tells the finally block the store is already closed.
            _rs = null;
        } catch (Exception _e) {
            _e.printStackTrace();
            return false;
        } finally {
            if (_rs != null) {
                try {
                    _rs.closeRecordStore();
                } catch (Exception _e) {
                }
            }
        }
        return true;
    }

    private void clearData() {
        // Zeroes only the first size bytes, which is the whole buffer as create allocates it.
        for (int i = 0; i < size; i++) {
            data[i] = 0;
        }
    }
}
