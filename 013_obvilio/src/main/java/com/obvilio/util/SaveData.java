/*
 * Holds seven byte blocks of saved state in memory and mirrors them to a MIDP record store as
 * records 1 to 7, header first and bonus last. create allocates and resets the blocks, then loads
 * the store over them, so any stored records replace the defaults. Callers change values through
 * the paired read and write methods, which treat each block as little-endian fields of 1 to 4
 * bytes, and then call save to write every block back. load, save and resetAndSave all go through
 * syncStore, which opens and closes the store on each call.
 */
package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveData
{
    private byte[] header;
    private byte[] status;
    public byte[] mainData;
    private byte[] profile;
    private byte[] settings;
    private byte[] progress;
    private byte[] bonus;
    /**
     * header is allocated with this size, and resetData clears this many bytes of it. The other
     * blocks get fixed sizes in create.
     */
    private int recordSize;
    private String storeName;
    
    public static final SaveData create(final String storeName, final int recordSize) {
        final SaveData saveData = new SaveData();
        saveData.recordSize = recordSize;
        saveData.header = new byte[recordSize];
        saveData.status = new byte[50];
        saveData.mainData = new byte[1300];
        saveData.profile = new byte[400];
        saveData.settings = new byte[300];
        saveData.progress = new byte[300];
        saveData.bonus = new byte[50];
        // The defaults are set before loading, so they remain when the store has no records yet.
        saveData.resetData();
        saveData.storeName = storeName;
        // If the store cannot be read, syncStore prints the error, and any block not yet replaced
        // keeps its default.
        saveData.load();
        return saveData;
    }
    
    public final void load() {
        this.syncStore(0);
    }
    
    /** Returns false when nothing was written. */
    public final boolean save() {
        return this.syncStore(1);
    }
    
    public final void resetAndSave() {
        this.syncStore(2);
    }
    
    /**
     * Reads go through ResourceReader.bytesToInt, so the top byte of the field comes back signed.
     */
    public final int readHeader(final int offset, final int length) {
        return ResourceReader.bytesToInt(this.header, offset, length);
    }
    
    /**
     * Writes the low length bytes of value, lowest first. Higher bytes are dropped, so writing 300
     * into one byte stores 44.
     */
    public final void writeHeader(final int offset, final int length, int value) {
        for (int i = 0; i < length; ++i) {
            this.header[offset + i] = (byte)(value & 0xFF);
            value >>>= 8;
        }
    }
    
    public final int readStatus(final int offset, final int length) {
        return ResourceReader.bytesToInt(this.status, offset, length);
    }
    
    public final int readProgress(final int offset, final int length) {
        return ResourceReader.bytesToInt(this.progress, offset, length);
    }
    
    /**
     * Writing 200 into one byte reads back through readStatus as -56, because the single byte is
     * sign-extended.
     */
    public final void writeStatus(final int offset, final int length, int value) {
        for (int i = 0; i < length; ++i) {
            this.status[offset + i] = (byte)(value & 0xFF);
            value >>>= 8;
        }
    }
    
    /**
     * The layout matches writeStatus. After a reset, every progress field reads as -1.
     */
    public final void writeProgress(final int offset, final int length, int value) {
        for (int i = 0; i < length; ++i) {
            this.progress[offset + i] = (byte)(value & 0xFF);
            value >>>= 8;
        }
    }
    
    public final int readBonus(final int offset, final int length) {
        return ResourceReader.bytesToInt(this.bonus, offset, length);
    }
    
    /**
     * Uses the same little-endian layout as every other write method here.
     */
    public final void writeBonus(final int offset, final int length, int value) {
        for (int i = 0; i < length; ++i) {
            this.bonus[offset + i] = (byte)(value & 0xFF);
            value >>>= 8;
        }
    }
    
    public final int readMainData(final int offset, final int length) {
        return ResourceReader.bytesToInt(this.mainData, offset, length);
    }
    
    /**
     * Uses the little-endian layout that readMainData expects: for a two-byte field 0x1234, the
     * bytes are 0x34 then 0x12.
     */
    public final void writeMainData(final int offset, final int length, int value) {
        for (int i = 0; i < length; ++i) {
            this.mainData[offset + i] = (byte)(value & 0xFF);
            value >>>= 8;
        }
    }
    
    public final int readProfile(final int offset, final int length) {
        return ResourceReader.bytesToInt(this.profile, offset, length);
    }
    
    public final void writeProfile(final int offset, final int length, int value) {
        for (int i = 0; i < length; ++i) {
            this.profile[offset + i] = (byte)(value & 0xFF);
            value >>>= 8;
        }
    }
    
    public final int readSettings(final int offset, final int length) {
        return ResourceReader.bytesToInt(this.settings, offset, length);
    }
    
    /**
     * settings is written here and saved with the rest, but resetData leaves it unchanged.
     */
    public final void writeSettings(final int offset, final int length, int value) {
        for (int i = 0; i < length; ++i) {
            this.settings[offset + i] = (byte)(value & 0xFF);
            value >>>= 8;
        }
    }
    
    // mode 0 loads, 1 saves, 2 resets and saves; false when the store fails
    private boolean syncStore(final int mode) {
        try {
            // Mode 2 turns into a save after the reset, so the cleared blocks are written out.
            int action = mode;
            if (mode == 2) {
                this.resetData();
                action = 1;
            }
            // The true flag creates the store when it does not exist. A new store is empty, so
            // control goes to the addRecord branch.
            final RecordStore openRecordStore = RecordStore.openRecordStore(this.storeName, true);
            RecordEnumeration enumerateRecords = null;
            try {
            // No filter or comparator is given, so the enumeration order is unspecified. Switching
            // on each record ID makes that order irrelevant.
            if ((enumerateRecords = openRecordStore.enumerateRecords(null, null, false)).hasNextElement()) {
                switch (action) {
                    case 1: {
                        do {
                            // Inside the do-while, continue jumps to the hasNextElement test. IDs
                            // outside 1 to 7 match no case and are passed over the same way.
                            switch (enumerateRecords.nextRecordId()) {
                                case 1: {
                                    openRecordStore.setRecord(1, this.header, 0, this.header.length);
                                    continue;
                                }
                                case 2: {
                                    openRecordStore.setRecord(2, this.status, 0, this.status.length);
                                    continue;
                                }
                                case 3: {
                                    openRecordStore.setRecord(3, this.mainData, 0, this.mainData.length);
                                    continue;
                                }
                                case 4: {
                                    openRecordStore.setRecord(4, this.profile, 0, this.profile.length);
                                    continue;
                                }
                                case 5: {
                                    openRecordStore.setRecord(5, this.settings, 0, this.settings.length);
                                    continue;
                                }
                                case 6: {
                                    openRecordStore.setRecord(6, this.progress, 0, this.progress.length);
                                    continue;
                                }
                                case 7: {
                                    openRecordStore.setRecord(7, this.bonus, 0, this.bonus.length);
                                    continue;
                                }
                            }
                        } while (enumerateRecords.hasNextElement());
                        break;
                    }
                    case 0: {
                        do {
                            switch (enumerateRecords.nextRecordId()) {
                                case 1: {
                                    // Loaded records replace the arrays, so each block takes the
                                    // length it had when it was stored.
                                    this.header = openRecordStore.getRecord(1);
                                    continue;
                                }
                                case 2: {
                                    this.status = openRecordStore.getRecord(2);
                                    continue;
                                }
                                case 3: {
                                    this.mainData = openRecordStore.getRecord(3);
                                    continue;
                                }
                                case 4: {
                                    this.profile = openRecordStore.getRecord(4);
                                    continue;
                                }
                                case 5: {
                                    this.settings = openRecordStore.getRecord(5);
                                    continue;
                                }
                                case 6: {
                                    this.progress = openRecordStore.getRecord(6);
                                    continue;
                                }
                                case 7: {
                                    this.bonus = openRecordStore.getRecord(7);
                                    continue;
                                }
                            }
                        } while (enumerateRecords.hasNextElement());
                        break;
                    }
                }
            }
            else {
                switch (action) {
                    case 1: {
                        // In a fresh store the first added record gets ID 1. This order therefore
                        // gives header ID 1 through bonus ID 7, the IDs the other branches expect.
                        openRecordStore.addRecord(this.header, 0, this.header.length);
                        openRecordStore.addRecord(this.status, 0, this.status.length);
                        openRecordStore.addRecord(this.mainData, 0, this.mainData.length);
                        openRecordStore.addRecord(this.profile, 0, this.profile.length);
                        openRecordStore.addRecord(this.settings, 0, this.settings.length);
                        openRecordStore.addRecord(this.progress, 0, this.progress.length);
                        openRecordStore.addRecord(this.bonus, 0, this.bonus.length);
                        break;
                    }
                    case 0: {
                        // Loading from an empty store resets the blocks and writes nothing.
                        this.resetData();
                        break;
                    }
                }
            }
            }
            finally {
                // This runs on success and on failure, so the enumeration is released and the
                // store closed before the outer catch returns false.
                if (enumerateRecords != null) {
                    enumerateRecords.destroy();
                }
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    public final void resetData() {
        // header is cleared up to recordSize, the size it was created with.
        for (int i = 0; i < this.recordSize; ++i) {
            this.header[i] = 0;
        }
        for (int i = 0; i < this.status.length; ++i) {
            // The first ten status bytes become 0 and the rest -1, so a one-byte read past offset
            // 9 gives -1.
            if (i >= 10) {
                this.status[i] = -1;
            }
            else {
                this.status[i] = 0;
            }
        }
        for (int i = 0; i < this.mainData.length; ++i) {
            this.mainData[i] = 0;
        }
        for (int i = 0; i < this.profile.length; ++i) {
            this.profile[i] = 0;
        }
        for (int i = 0; i < this.progress.length; ++i) {
            this.progress[i] = -1;
        }
        for (int i = 0; i < this.bonus.length; ++i) {
            this.bonus[i] = 0;
        }
    }
    
    /**
     * Only progress is cleared here, and nothing is saved until save is called.
     */
    public final void resetProgress() {
        for (int i = 0; i < this.progress.length; ++i) {
            this.progress[i] = -1;
        }
    }
    
    private SaveData() {
    }
}
